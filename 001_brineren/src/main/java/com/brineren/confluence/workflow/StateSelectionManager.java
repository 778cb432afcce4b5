package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StatesContainer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The state selections of a page: which states the current user may choose as the next one, and the
 * choice itself. The REST state expander reads the selections through it; the REST resource selects.
 */
@Component
public class StateSelectionManager {
    private static final Logger log = LoggerFactory.getLogger(StateSelectionManager.class);

    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;

    public StateSelectionManager(@ComponentImport PermissionManager permissionManager, @ComponentImport EventPublisher eventPublisher) {
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The states the current user may select for the page now: those offered by the selections of its
     * current state whose conditions hold, each once, in markup order. As for the other state actions of
     * the page status, only a user who may edit the page or administer its workflow selects; anyone else
     * gets none, as does a page without a state.
     */
    public List<State> getSelectableStates(PageWorkflows pageWorkflows) throws WorkflowException {
        List<State> selectable = new ArrayList<>();
        StatesContainer statesContainer = pageWorkflows.getStatesContainer();
        if (statesContainer == null) {
            return selectable;
        }
        ValueStore valueStore = pageWorkflows.getValueStore();
        valueStore.resetPageState();
        State currentState = statesContainer.getState(valueStore.getPageState());
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (currentState == null || valueStore.getPageState() == null
                || !(permissionManager.hasPermission(user, Permission.EDIT, pageWorkflows.getPage()) || valueStore.canAdminWorkflow(user))) {
            return selectable;
        }
        for (StateSelection selection : currentState.getStateSelections()) {
            if (!selection.evaluate(valueStore)) {
                continue;
            }
            for (State state : selection.getAllowedStates()) {
                if (!state.equals(currentState) && !selectable.contains(state)) {
                    selectable.add(state);
                }
            }
        }
        return selectable;
    }

    /**
     * Moves the page to the named state, one of its selectable states, by publishing the select event
     * that the workflow listener acts on.
     *
     * @param comment    the comment of the state change, may be null
     * @param assignment the assignees and due date chosen for the new state, may be null
     * @throws WorkflowException when the current user may not select that state now
     */
    public void selectState(PageWorkflows pageWorkflows, String stateName, String comment, Assignment assignment) throws WorkflowException {
        AbstractPage page = pageWorkflows.getPage();
        State selected = null;
        for (State state : getSelectableStates(pageWorkflows)) {
            if (state.getName().equals(stateName)) {
                selected = state;
            }
        }
        if (selected == null) {
            throw new WorkflowException("The state " + stateName + " cannot be selected on " + page.getTitle());
        }
        log.debug("{} selects state {} on {}", AuthenticatedUserThreadLocal.getUsername(), stateName, page);
        if (page instanceof Page) {
            eventPublisher.publish(new PageStateSelectEvent(this, (Page) page, selected, comment, assignment));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(new BlogPostStateSelectEvent(this, (BlogPost) page, selected, comment, assignment));
        }
    }
}
