package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.event.UserSelectedStateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.Transition;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.AbstractPageAllApproveEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllRejectEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.workflow.event.TaskEvent;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Joins the workflow engine to the events of the host and of the plugin. For each event about a
 * page or blog post it resolves the content's workflows (none when the content has no workflow or
 * the app is unlicensed, and then nothing happens), lets StateHandler and ApprovalPersistanceHandler
 * do their part, and then runs, in this order:
 * <ol>
 * <li>the workflows' triggers whose event matches and whose conditions hold (queued ones as
 * background jobs);</li>
 * <li>for a state select event, the move to the selected state, when the current state offers it
 * (or an administrator forces it);</li>
 * <li>the first state transition whose event matches: those StatesContainer.initialize derived from
 * the approved, rejected, updated, expired and completed states, which move the page from its
 * current state only.</li>
 * </ol>
 * The page's state is read again before each step, so a trigger that sets the state keeps the
 * implicit transition from also firing. The chain of an approval is: a user's decision publishes an
 * InternalApprovalEvent; StateHandler publishes the all-approve (or all-reject) event once every
 * approval of the state agrees; that event fires the state's approved (rejected) transition, whose
 * {set-state} action makes StateManager publish the transition event, on which StateHandler assigns
 * the approvers of the new state. Completing the last task goes the same way through the
 * all-tasks-complete event.
 */
@Component
public class WorkflowEventListener extends WorkflowsListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowEventListener.class);

    private final WorkflowAccessor workflowAccessor;
    private final StateHandler stateHandler;
    private final ApprovalPersistanceHandler approvalPersistanceHandler;
    private final WorkflowActionManager workflowActionManager;
    private final ApprovalAccessor approvalAccessor;
    private final ApprovalManager approvalManager;

    public WorkflowEventListener(final @ComponentImport EventPublisher eventPublisher, final WorkflowAccessor workflowAccessor,
                                 final StateHandler stateHandler, final ApprovalPersistanceHandler approvalPersistanceHandler,
                                 final WorkflowActionManager workflowActionManager, final ApprovalAccessor approvalAccessor,
                                 final ApprovalManager approvalManager) {
        super(eventPublisher);
        this.workflowAccessor = workflowAccessor;
        this.stateHandler = stateHandler;
        this.approvalPersistanceHandler = approvalPersistanceHandler;
        this.workflowActionManager = workflowActionManager;
        this.approvalAccessor = approvalAccessor;
        this.approvalManager = approvalManager;
    }

    /**
     * A new page takes the initial state of its workflow.
     */
    @EventListener
    public void pageCreated(final PageCreateEvent event) {
        dispatch(event, stateHandler::handle);
    }

    @EventListener
    public void blogPostCreated(final BlogPostCreateEvent event) {
        dispatch(event, stateHandler::handle);
    }

    /**
     * The approvals move to the new version (or are reset, as the space says), a page without a
     * state takes the initial state, and the state's updated transition fires.
     */
    @EventListener
    public void pageUpdated(final PageUpdateEvent event) {
        dispatch(event, pageWorkflows -> {
            approvalPersistanceHandler.handle(event);
            stateHandler.handle(event, pageWorkflows);
        });
    }

    /**
     * As for pages; the handlers know only page updates, so a blog post without a state takes the
     * initial state here.
     */
    @EventListener
    public void blogPostUpdated(final BlogPostUpdateEvent event) {
        dispatch(event, pageWorkflows -> {
            if (pageWorkflows.getValueStore().getPageState() == null) {
                stateHandler.handle(pageWorkflows);
            }
        });
    }

    /**
     * The label can make a workflow apply; content without a state then takes the initial state.
     */
    @EventListener
    public void labelAdded(final LabelAddEvent event) {
        dispatch(event, pageWorkflows -> stateHandler.handle(event, pageWorkflows));
    }

    @EventListener
    public void labelRemoved(final LabelRemoveEvent event) {
        dispatch(event, null);
    }

    /**
     * Assigns the approvers of the new state; a final state entered from a state with an approved check is published
     * by that check.
     */
    @EventListener
    public void stateTransition(final StateTransitionEvent event) {
        dispatch(asConfluenceEvent(event), pageWorkflows -> {
            stateHandler.handle(event, pageWorkflows);
            markFinalApproval(event);
        });
    }

    /**
     * The approved check of the state the page left for a final state becomes the page's final approval, which the
     * published view and the exports read.
     */
    private void markFinalApproval(final StateTransitionEvent event) {
        PageState previous = event.getPreviousEvent();
        if (previous == null || event.getState() == null || !event.getState().isPublished()) {
            return;
        }
        AbstractPage page = (AbstractPage) event.getContent();
        for (ApprovalCheck check : approvalAccessor.getLatestApprovalChecksForAnyState(page)) {
            if (check.getStateId() == previous.getId() && check.isApproved()) {
                try {
                    approvalManager.markFinalApproval(page, check);
                } catch (WorkflowException e) {
                    log.error(e.getMessage(), e);
                }
                return;
            }
        }
    }

    /**
     * Publishes the all-approve or all-reject event once every approval of the state agrees.
     */
    @EventListener
    public void approval(final InternalApprovalEvent event) {
        dispatch(asConfluenceEvent(event), pageWorkflows -> stateHandler.handle(event, pageWorkflows));
    }

    @EventListener
    public void allApproved(final AbstractPageAllApproveEvent event) {
        dispatch(event, null);
    }

    @EventListener
    public void allRejected(final AbstractPageAllRejectEvent event) {
        dispatch(event, null);
    }

    /**
     * Every task of the state is done: the state's completed transition fires, and StateHandler
     * selects the completed state.
     */
    @EventListener
    public void allTasksComplete(final AllTasksCompleteEvent event) {
        dispatch(asConfluenceEvent(event), pageWorkflows -> stateHandler.handle(event, pageWorkflows));
    }

    /**
     * Task created, assigned, completed or overdue.
     */
    @EventListener
    public void task(final TaskEvent event) {
        dispatch(asConfluenceEvent(event), null);
    }

    /**
     * The timer of the state ran out: the state's expired transition fires.
     */
    @EventListener
    public void stateExpired(final StateExpireEvent event) {
        dispatch(event, null);
    }

    @EventListener
    public void stateSelected(final StateSelectEvent event) {
        dispatch(asConfluenceEvent(event), null);
    }

    /**
     * The event a trigger named with "newevent", published after its actions ran.
     */
    @EventListener
    public void customEvent(final WorkflowCustomEvent event) {
        dispatch(event, null);
    }

    /**
     * An attachment of the content was removed or changed: the approval checks record the current
     * attachments (or are reset, as the space says).
     */
    @EventListener
    public void attachment(final WorkflowAttachmentEvent event) {
        dispatch(event, pageWorkflows -> approvalPersistanceHandler.handle(event));
    }

    private ConfluenceEvent asConfluenceEvent(final Object event) {
        if (event instanceof ConfluenceEvent) {
            return (ConfluenceEvent) event;
        }
        log.warn("ignoring workflow event that is not a Confluence event: " + event);
        return null;
    }

    /**
     * Resolves the workflows of the event's page and runs the handler, the triggers, the state
     * selection and the transitions for the event. Failures are logged and never reach whoever
     * published the event.
     */
    private void dispatch(final ConfluenceEvent event, final Consumer<PageWorkflows> handler) {
        if (event == null) {
            return;
        }
        try {
            // Null as the page: the accessor takes the page from the event, and the value store it
            // builds carries the event, which triggers and transitions are matched against.
            PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(null, event);
            if (pageWorkflows == null) {
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug(pageWorkflows.getPage() + " handling " + event.getClass().getSimpleName() + " with " + pageWorkflows);
            }
            ValueStore valueStore = pageWorkflows.getValueStore();

            if (handler != null) {
                handler.accept(pageWorkflows);
            }

            runTriggers(pageWorkflows, valueStore, event);
            if (!selectState(pageWorkflows, valueStore, event)) {
                runTransitions(pageWorkflows, valueStore, event);
            }
        } catch (WorkflowException e) {
            log.error(e.getMessage(), e);
        } catch (RuntimeException e) {
            log.error("Error handling " + event, e);
        }
    }

    /**
     * Runs every trigger of every workflow that the event fires; one failing trigger does not stop
     * the others.
     */
    private void runTriggers(final PageWorkflows pageWorkflows, final ValueStore valueStore, final ConfluenceEvent event) {
        for (Workflow workflow : pageWorkflows.getWorkflows()) {
            if (workflow.getTriggers() == null) {
                continue;
            }
            // A copy: an action may change the workflow while its triggers run.
            for (Trigger trigger : new ArrayList<>(workflow.getTriggers())) {
                try {
                    valueStore.resetPageState();
                    if (!trigger.evaluate(valueStore)) {
                        continue;
                    }
                    if (trigger.isQueued()) {
                        workflowActionManager.queueAction(workflow, valueStore, trigger);
                    } else {
                        workflowActionManager.doAction(workflow, valueStore, trigger);
                    }
                } catch (WorkflowException e) {
                    log.error("Error running " + trigger + " of workflow " + workflow.getName() + " on " + valueStore.getPage() + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Moves the page to the state chosen in a select event, when the current state offers it: one of
     * its selections whose conditions hold lists the state. An administrator's override may choose any
     * state. A page whose recorded state is not in its workflow is left to the initial state's
     * transition for invalid states.
     *
     * @return whether a move was made
     */
    private boolean selectState(final PageWorkflows pageWorkflows, final ValueStore valueStore, final ConfluenceEvent event) throws WorkflowException {
        if (!(event instanceof StateSelectEvent)) {
            return false;
        }
        StateSelectEvent selectEvent = (StateSelectEvent) event;
        StatesContainer statesContainer = pageWorkflows.getStatesContainer();
        if (statesContainer == null || selectEvent.getSelectedState() == null) {
            return false;
        }
        valueStore.resetPageState();
        PageState pageState = valueStore.getPageState();
        State currentState = statesContainer.getState(pageState);
        State selectedState = statesContainer.getState(selectEvent.getSelectedState().getName());
        if (currentState == null || selectedState == null) {
            return false;
        }
        if (selectedState.equals(currentState) && pageState != null) {
            // already there
            return false;
        }
        if (!isAdminOverride(event) && !isOffered(currentState, selectedState, valueStore)) {
            if (log.isDebugEnabled()) {
                log.debug(valueStore.getPage() + ": state " + selectedState.getName() + " is not offered in state " + currentState.getName());
            }
            return false;
        }
        Transition transition = new Transition(event, null, currentState, selectedState, true);
        if (!transition.evaluate(valueStore) || StringUtils.isBlank(transition.getTrimmedAction(event))) {
            return false;
        }
        workflowActionManager.doAction(pageWorkflows.getFirstWorkflowWithStates(), valueStore, transition);
        return true;
    }

    private boolean isAdminOverride(final ConfluenceEvent event) {
        return event instanceof UserSelectedStateEvent
                && ((UserSelectedStateEvent) event).getReason() == StateChangeReason.ADMIN_OVERRIDE;
    }

    private boolean isOffered(final State currentState, final State selectedState, final ValueStore valueStore) throws WorkflowException {
        for (StateSelection selection : currentState.getStateSelections()) {
            if (!selection.evaluate(valueStore)) {
                continue;
            }
            for (State allowed : selection.getAllowedStates()) {
                if (allowed.getName().equals(selectedState.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the first transition of the page's states that the event fires. Each transition but the
     * initial state's guard holds only in its own state, so only the current state's transitions
     * can fire.
     */
    private void runTransitions(final PageWorkflows pageWorkflows, final ValueStore valueStore, final ConfluenceEvent event) throws WorkflowException {
        Workflow workflow = pageWorkflows.getFirstWorkflowWithStates();
        if (workflow == null) {
            return;
        }
        valueStore.resetPageState();
        for (State state : workflow.getStatesContainer().getStates()) {
            for (Transition transition : state.getTransitions()) {
                if (transition.evaluate(valueStore) && StringUtils.isNotBlank(transition.getTrimmedAction(event))) {
                    if (log.isDebugEnabled()) {
                        log.debug(valueStore.getPage() + ": " + event.getClass().getSimpleName() + " moves the page from "
                                + (transition.getSourceState() == null ? "an invalid state" : transition.getSourceState().getName()));
                    }
                    workflowActionManager.doAction(workflow, valueStore, transition);
                    valueStore.resetPageState();
                    return;
                }
            }
        }
    }
}
