/*
 * Clears a page's or blog post's workflow history once the user confirms. A plain execute answers
 * INPUT, and doRemove acts only when a submit value was bound, running clearPageWorkflowHistory
 * inside a host transaction. That helper has the clear service validate and remove data and/or
 * metadata as the removeData and removeMetaData flags ask. On success it also clears user messages
 * for the page and, when data was removed, publishes a history-deleted event that matches the
 * content type. The service, transaction accessor, permission manager and event publisher arrive
 * through the setters at the end.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.service.ClearWorkflowHistoryService;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowHistoryDeletedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowHistoryDeletedEventImpl;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadOnlyAccessBlocked
public class RemovePageWorkflowAction extends AbstractPageAction {
    private static final Logger log = LoggerFactory.getLogger(RemovePageWorkflowAction.class);
    private ClearWorkflowHistoryService clearWorkflowHistoryService;
    @ComponentImport
    private TransactionalHostContextAccessor transactionalHostContextAccessor;
    private WorkflowPermissionManager workflowPermissionManager;
    @ComponentImport
    private EventPublisher eventPublisher;
    /**
     * Only its presence matters: doRemove acts on any non-null value, even an empty string, and
     * skips removal when nothing was bound.
     */
    private String submit;
    /**
     * Both flags stay false unless the request binds them. They go unchanged to the clear service,
     * and only removeData decides whether a deleted event is published.
     */
    private boolean removeData;
    private boolean removeMetaData;

    @SuppressWarnings("unused")
    @ParameterSafe
    public void setSubmit(String submit) {
        this.submit = submit;
    }

    @Override
    @SuppressWarnings("unused") //mandated by WW
    public boolean isPermitted() {
        // Both checks must pass: the workflow manager's draft-view rule for the current user, then
        // plain EDIT permission on the page. A false first check skips the second.
        return workflowPermissionManager.canViewDrafts(getPage(), AuthenticatedUserThreadLocal.get())
                && permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage());
    }

    @Override
    public String execute() throws Exception {
        // Renders the confirmation form, so nothing is removed on this path.
        return INPUT;
    }

    @SuppressWarnings("unused")
    @ParameterSafe
    public void setRemoveData(boolean removeData) {
        this.removeData = removeData;
    }

    @SuppressWarnings("unused")
    @ParameterSafe
    public void setRemoveMetaData(boolean removeMetaData) {
        this.removeMetaData = removeMetaData;
    }

    public String doRemove() {
        // Without a submit value the page is left untouched and the method still answers SUCCESS,
        // the same result as a completed removal.
        if (submit != null) {
            final AbstractPage page = getPage();
            try {
                // REQUIRED joins a running transaction or opens one. A page that could not be
                // cleared gives ERROR; a failure rolls the transaction back and gives ERROR too.
                if (!transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED, () -> clearPageWorkflowHistory(page))) {
                    return ERROR;
                }
            } catch (Exception e) {
                // Catches what the transaction rethrew from the helper and turns it into ERROR, so
                // the exception does not leave the action.
                log.error("There has been an error processing the page " + page.getIdAsString(), e);
                return ERROR;
            }
        }
        return SUCCESS;
    }

    /**
     * Exceptions are logged and thrown on, so the transaction rolls back. The result is what the
     * service returned.
     */
    private boolean clearPageWorkflowHistory(AbstractPage page) {
        // Stays false if the service throws before assigning, but in that case the exception is
        // rethrown and this value is never returned.
        boolean successfulValidations = false;
        try {
            successfulValidations = clearWorkflowHistoryService.clearPageWorkflowHistory(page, removeData, removeMetaData);
            if (successfulValidations) {
                // Runs only after the service reported success, and only for this one page id.
                clearWorkflowHistoryService.clearUserMessages(Collections.singletonList(page.getIdAsString()));
                if (removeData) {
                    // Content that is neither a Page nor a BlogPost has its history cleared but
                    // gets no event.
                    if (page instanceof Page) {
                        eventPublisher.publish(new PageWorkflowHistoryDeletedEventImpl((Page) page));
                    } else if (page instanceof BlogPost) {
                        eventPublisher.publish(new BlogPostWorkflowHistoryDeletedEventImpl((BlogPost) page));
                    }
                }
            }
            // A false result is logged only at debug level, and doRemove turns it into ERROR.
            if (!successfulValidations && log.isDebugEnabled()) {
                log.debug("Deleting workflow history task completed with error");
            }
        } catch (Exception e) {
            log.error("Error removing workflow history from page " + page.getIdAsString(), e);
            throw e;
        }

        return successfulValidations;
    }

    //iml:ref:ignore injected by Spring
    @SuppressWarnings("unused")
    public void setTransactionalHostContextAccessor(TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    //iml:ref:ignore injected by Spring
    @SuppressWarnings("unused")
    public void setClearWorkflowHistoryService(ClearWorkflowHistoryService clearWorkflowHistoryService) {
        this.clearWorkflowHistoryService = clearWorkflowHistoryService;
    }

    //iml:ref:ignore injected by Spring
    @SuppressWarnings("unused")
    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    //iml:ref:ignore injected by Spring
    @SuppressWarnings("unused")
    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
}
