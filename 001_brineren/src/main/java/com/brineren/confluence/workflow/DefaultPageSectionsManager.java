package com.brineren.confluence.workflow;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.LicenseStatus;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Renders the page sections of the workflows that apply to a page: the header and the footer
 * each workflow gives in its "pageheader" and "pagefooter" parameters (wiki markup, with the
 * page's value references such as @user@ replaced), and the licence message shown while the app
 * runs on an evaluation licence or without a usable licence.
 * <p>
 * The flag the callers pass is the published view (the released page): the sections are then
 * rendered with the page's final approval check in the render context, as the released view
 * renders the page body.
 */
@Component
public class DefaultPageSectionsManager implements PageSectionsManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultPageSectionsManager.class);

    /**
     * The workflow parameters that hold the section markup (matched without regard to case).
     */
    public static final String PARAM_PAGE_HEADER = "pageheader";
    public static final String PARAM_PAGE_FOOTER = "pagefooter";

    /**
     * Render context keys: the page's value store, as workflow actions get it, and the final
     * approval check in the published view (see the released view page action).
     */
    private static final String VALUE_STORE_KEY = "valueStore";
    private static final String RELEASE_VIEW_KEY = "releaseview";

    private final WikiStyleRenderer wikiStyleRenderer;
    private final AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager;
    private final ApprovalAccessor approvalAccessor;

    public DefaultPageSectionsManager(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                      AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager,
                                      ApprovalAccessor approvalAccessor) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.adhocWorkflowsLicenseManager = adhocWorkflowsLicenseManager;
        this.approvalAccessor = approvalAccessor;
    }

    /**
     * Each section is a div holding the rendered markup of every workflow that gives one, in the
     * order of the page's workflows; a section no workflow gives is "". Without a usable licence
     * only the licence message is returned.
     */
    @Override
    public PageSections renderPageSections(PageWorkflows pageWorkflows, ConversionContext conversionContext, boolean edit) {
        PluginLicenseStatus licenseStatus = adhocWorkflowsLicenseManager.getLicenseStatus();
        String trialMessage = renderTrialMessage(licenseStatus);

        if (pageWorkflows == null || pageWorkflows.isEmpty() || !adhocWorkflowsLicenseManager.isLicensed()) {
            return new PageSections("", "", trialMessage);
        }

        StringBuilder header = new StringBuilder();
        StringBuilder footer = new StringBuilder();
        PageContext renderContext = null;
        for (Workflow workflow : pageWorkflows.getWorkflows()) {
            String headerMarkup = workflow.getProperty(PARAM_PAGE_HEADER);
            String footerMarkup = workflow.getProperty(PARAM_PAGE_FOOTER);
            if (StringUtils.isBlank(headerMarkup) && StringUtils.isBlank(footerMarkup)) {
                continue;
            }
            if (renderContext == null) {
                renderContext = createRenderContext(pageWorkflows, conversionContext, edit);
            }
            header.append(render(pageWorkflows, headerMarkup, renderContext));
            footer.append(render(pageWorkflows, footerMarkup, renderContext));
        }

        return new PageSections(wrap("workflow-page-header", header.toString()),
                wrap("workflow-page-footer", footer.toString()), trialMessage);
    }

    /**
     * The licence message while the app is on an evaluation licence (the message is empty until the
     * evaluation is about to expire) or not usably licensed; "" for a full licence.
     */
    private String renderTrialMessage(PluginLicenseStatus licenseStatus) {
        if (licenseStatus == null || licenseStatus.getStatus() == null
                || licenseStatus.getStatus() == LicenseStatus.LICENSE_STATUS_OK
                || StringUtils.isBlank(licenseStatus.getMessageHtml())) {
            return "";
        }
        String style = licenseStatus.getStatus() == LicenseStatus.LICENSE_STATUS_EVALUATION ? "warning" : "error";
        return "<div id=\"workflow-trial-message\" class=\"aui-message aui-message-" + style + " " + style + "\">"
                + licenseStatus.getMessageHtml() + "</div>";
    }

    /**
     * The render context of the content being converted (the page itself when there is none), with
     * the page's value store, and in the published view the final approval check.
     */
    private PageContext createRenderContext(PageWorkflows pageWorkflows, ConversionContext conversionContext, boolean published) {
        AbstractPage page = pageWorkflows.getPage();
        ContentEntityObject entity = conversionContext != null && conversionContext.getEntity() != null
                ? conversionContext.getEntity() : page;
        PageContext renderContext = entity != null ? entity.toPageContext() : new PageContext();
        if (pageWorkflows.getValueStore() != null) {
            renderContext.addParam(VALUE_STORE_KEY, pageWorkflows.getValueStore());
        }
        if (published && page != null) {
            ApprovalCheck finalCheck = approvalAccessor.getFinalApprovalCheck(page.getLatestVersion());
            if (finalCheck != null) {
                renderContext.addParam(RELEASE_VIEW_KEY, finalCheck);
            }
        }
        return renderContext;
    }

    /**
     * Renders one workflow's section markup after replacing the page's value references; script is
     * blocked after the replacement, so values cannot bring it in. A failure is logged and gives "".
     */
    private String render(PageWorkflows pageWorkflows, String markup, PageContext renderContext) {
        if (StringUtils.isBlank(markup)) {
            return "";
        }
        try {
            String wiki = pageWorkflows.getValueStore() != null ? pageWorkflows.getValueStore().replaceReferences(markup) : markup;
            return StringUtils.defaultString(wikiStyleRenderer.convertWikiToXHtml(renderContext, RenderUtils.javaScriptBlock(wiki)));
        } catch (RuntimeException e) {
            log.warn("could not render the page section of " + pageWorkflows + ": " + e.getMessage(), e);
            return "";
        }
    }

    private static String wrap(String id, String html) {
        if (StringUtils.isBlank(html)) {
            return "";
        }
        return "<div id=\"" + id + "\" class=\"" + id + "\">" + html + "</div>";
    }
}
