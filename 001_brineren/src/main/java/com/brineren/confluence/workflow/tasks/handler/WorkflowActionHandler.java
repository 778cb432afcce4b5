/*
 * Executes queued workflow actions for QueuedJobManager. It resolves the page, switches the thread
 * to the queuing user through runAs, builds a value store from the stored properties and hands the
 * action markup to WorkflowActionManager. The page lookup and skip happen as the thread's current
 * user; only the store and the action run as the queued user.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs a queued workflow action: the action markup is executed on the page as the user who queued it,
 * with a value store holding the workflow's properties overlaid by the value store properties it was
 * queued with.
 */
@Component
public class WorkflowActionHandler extends AbstractQueuedJobHandler<WorkflowActionModel> {
    private static final Logger log = LoggerFactory.getLogger(WorkflowActionHandler.class);

    private final PageManager pageManager;
    private final ValueStoreManager valueStoreManager;
    private final WorkflowActionManager workflowActionManager;

    /**
     * Sets the inherited userAccessor; without it runAs would run every action anonymously.
     */
    public WorkflowActionHandler(@ComponentImport PageManager pageManager, @ComponentImport UserAccessor userAccessor,
                                 ValueStoreManager valueStoreManager, WorkflowActionManager workflowActionManager) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.valueStoreManager = valueStoreManager;
        this.workflowActionManager = workflowActionManager;
    }

    @Override
    public void handle(final WorkflowActionModel model) {
        final AbstractPage page = pageManager.getAbstractPage(model.getPageId());
        // A missing page ends the job normally, so the queue still deletes it; the action is
        // dropped, not retried.
        if (page == null) {
            log.warn("Queued workflow action skipped, there is no page with id " + model.getPageId() + ": " + model);
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Running queued workflow action on " + page + ": " + model);
        }
        runAs(model.getUserName(), () -> {
            // Copies before merging so the model's maps stay unchanged; on a shared key the value
            // store wins, so {a=1, b=2} overlaid by {b=3} gives {a=1, b=3}.
            Map<String, Object> properties = new HashMap<>(model.getWorkflowProps());
            properties.putAll(model.getValueStoreProps());
            ValueStore valueStore = valueStoreManager.createValueStore(page, properties);
            workflowActionManager.executeAction(valueStore, model.getAction(), model.getNewEvent(), page.toPageContext());
            // The null only satisfies runAs's Supplier; the thread's previous user is restored
            // even if the action throws.
            return null;
        });
    }
}
