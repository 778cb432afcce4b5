/*
 * Renders a small workflow report through the wiki renderer to validate the Workflows-Reporting
 * classpath. The check runs when the plugin framework starts and when the reporting plugin is
 * enabled. The render uses an unsaved page whose id is set to Long.MAX_VALUE. Its output is only
 * logged at debug level, and any exception is caught and logged, so a failed check never
 * propagates out of the event handler.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.util.WorkflowsListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowReporterBugFixer extends WorkflowsListener {

    private final static Logger log = LoggerFactory.getLogger(WorkflowReporterBugFixer.class);

    /**
     * Id set on the temporary, unsaved page that the check renders.
     */
    public static final Long HARDCODED_STATES_ID = Long.MAX_VALUE;
    private final WikiStyleRenderer wikiStyleRenderer;

    public WorkflowReporterBugFixer(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                    @ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @EventListener
    public void onPluginEnabledEvent(final PluginEnabledEvent event) {
        // Only the reporting plugin's key triggers the check; enabling any other plugin is
        // ignored.
        if ("net.customware.confluence.plugin.reporting".equals(event.getPlugin().getKey())) {
            workflowReportingFix();
        }
    }

    @EventListener
    public void onPluginFrameworkStarted(PluginFrameworkStartedEvent event) {
        // Runs the same check once the plugin framework has started, whatever else is installed.
        workflowReportingFix();
    }

    /**
     * Renders a sample workflow report to validate the Workflows-Reporting
     * classpath.
     */
    protected void workflowReportingFix() {
        try {
            log.info("Validate Workflows-Reporting Classpath");
            final Page page = new Page();
            page.setId(HARDCODED_STATES_ID);
            final PageContext pageContext = page.toPageContext();
            // The markup asks local-reporter for the same 'workflow:states > all' keys this
            // plugin's supplier answers, and shows each state's version in a table.
            final String content = wikiStyleRenderer.convertWikiToXHtml(pageContext,
                    "{report-table:class=any}\n" + "{local-reporter:workflow:states > all}{local-reporter}\n" + "{report-column:title=Version}{report-info:version}{report-column}\n"
                            + "{report-table}");
            if (log.isDebugEnabled()) {
                log.debug("classpath validation report content post render: " + content);
            }
        } catch (Exception ex) {
            // Caught so that a failed render only logs an error and does not propagate into the
            // event publisher.
            log.error("Error in Workflows-Reporting classpath validation, Workflows integration with reporting plugin may not work as expected", ex);
        }
    }
}
