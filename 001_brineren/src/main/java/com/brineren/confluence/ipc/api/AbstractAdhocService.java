/*
 * Base for services that run workflow actions on a page. The helper methods turn content into a
 * page, a user name into a user and a page into its workflows, and each throws WorkflowException
 * instead of returning null. The inner WorkflowCommand resolves page, user, workflows and current
 * state in its constructor and passes them to doCommand when execute is called. If the page has no
 * state yet, the constructor first applies the workflow's initial state through the StateManager.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.WorkflowException;

public class AbstractAdhocService {

    protected final UserAccessor userAccessor;
    protected final WorkflowAccessor workflowAccessor;
    protected final StateManager stateManager;

    public AbstractAdhocService(UserAccessor userAccessor,
            WorkflowAccessor workflowAccessor,
            StateManager stateManager) {
        this.userAccessor = userAccessor;
        this.workflowAccessor = workflowAccessor;
        this.stateManager = stateManager;
    }

    protected AbstractPage getPage(ContentEntityObject content) throws WorkflowException
    {
        // Null content also fails this test, so it is rejected with the same WorkflowException.
        if (content instanceof  AbstractPage) {
            return (AbstractPage)content;
        } else {
            throw new WorkflowException("Invalid Content, must be an abstract page for workflows: " + content);
        }
    }

    protected ConfluenceUser getUser(String name) throws WorkflowException
    {
        // A name with no matching user becomes a WorkflowException rather than a null the caller
        // would have to check.
        ConfluenceUser user = userAccessor.getUserByName(name);

        if (user == null) {
            throw new WorkflowException("Invalid user name " + name);
        }

        return user;
    }

    protected PageWorkflows getPageWorkflows(AbstractPage page) throws WorkflowException
    {
        // Pages without workflows are rejected here, which lets WorkflowCommand use the result
        // without checking it.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            throw new WorkflowException(page.toString() + " does not have a workflow");
        }

        return pageWorkflows;
    }

    /**
     * The order in the constructor matters: the page must resolve before its workflows, and the
     * workflows before the state read from their value store.
     */
    protected abstract class WorkflowCommand {

        private final AbstractPage page;
        private final ConfluenceUser user;
        private final PageWorkflows pageWorkflows;
        private PageState state;

        public WorkflowCommand(ContentEntityObject content) throws WorkflowException {
            // Acts as whichever user is set for the current thread.
            this(content, AuthenticatedUserThreadLocal.get());
        }

        public WorkflowCommand(ContentEntityObject content, ConfluenceUser user) throws WorkflowException {
            this.page = getPage(content);
            this.user = user;
            this.pageWorkflows = getPageWorkflows(page);
            this.state = pageWorkflows.getValueStore().getPageState();

            // A page with no stored state is first moved to the workflow's initial state, with
            // this user as actor and the workflow's read-ack setting; the state returned by
            // setState is what doCommand receives.
            if (this.state == null) {
                this.state = stateManager.setState(pageWorkflows.getValueStore(),
                        pageWorkflows.getStatesContainer().getInitialState(), true,
                        user, null, null, pageWorkflows.getReadAck());
            }
        }

        public abstract Object doCommand( AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state) throws WorkflowException;

        /**
         * Passes the values captured at construction, so a state change made after construction is
         * not seen by doCommand.
         */
        public Object execute() throws WorkflowException
        {
            return doCommand(page, user, pageWorkflows, state);
        }
    }
}
