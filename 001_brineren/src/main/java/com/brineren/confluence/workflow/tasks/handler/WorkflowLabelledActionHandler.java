/*
 * Applies one queued label change: it looks up the page, rejects jobs with no page or a blank
 * label name, then adds or removes the label through LabelManager while runAs has switched the
 * thread to the queuing user.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.tasks.model.WorkflowLabelledActionModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs a queued label change: adds the label to the page or removes it, as the user who queued it.
 * The label events of the change drive the page's workflow as a label change by that user would.
 */
@Component
public class WorkflowLabelledActionHandler extends AbstractQueuedJobHandler<WorkflowLabelledActionModel> {
    private static final Logger log = LoggerFactory.getLogger(WorkflowLabelledActionHandler.class);

    private final PageManager pageManager;
    private final LabelManager labelManager;

    /**
     * Sets the inherited userAccessor, which runAs needs to resolve the queued user name; left
     * null, changes would run anonymously.
     */
    public WorkflowLabelledActionHandler(@ComponentImport PageManager pageManager, @ComponentImport UserAccessor userAccessor,
                                         @ComponentImport LabelManager labelManager) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.labelManager = labelManager;
    }

    @Override
    public void handle(final WorkflowLabelledActionModel model) {
        final AbstractPage page = pageManager.getAbstractPage(model.getPageId());
        // StringUtils.isBlank treats null, empty and whitespace-only names alike; the early return
        // ends the job normally, so the queue deletes it without a retry.
        if (page == null || StringUtils.isBlank(model.getLabelName())) {
            log.warn("Queued label action skipped, no page or no label: " + model);
            return;
        }
        runAs(model.getUserName(), () -> {
            Label label = new Label(model.getLabelName());
            // A false isAdd removes the label rather than skipping the job.
            if (model.isAdd()) {
                labelManager.addLabel(page, label);
            } else {
                labelManager.removeLabel(page, label);
            }
            // The null only satisfies runAs's Supplier; runAs restores the thread's previous user
            // afterwards, even if the label call throws.
            return null;
        });
    }
}
