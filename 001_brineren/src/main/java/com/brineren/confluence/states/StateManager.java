package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.states.dao.PageStateDao;
import com.brineren.confluence.states.event.blogpost.BlogPostAssignEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateInitEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionOverrideEvent;
import com.brineren.confluence.states.event.page.PageAssignEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateInitEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionOverrideEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.model.Approval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The only writer of workflow state. It appends states to a page's history, keeps the tasks and
 * timers of the latest state, and publishes the state and task events for each change: transition
 * (or init, or override), closing of the previous state, assignment, task creation and deletion.
 */
@Component
public class StateManager {
    private static final Logger log = LoggerFactory.getLogger(StateManager.class);
    /**
     * The page's current state name, kept as the metadata value awpState that the content
     * restriction queries of the migration read (as a string property).
     */
    private static final String STATE_METADATA_KEY = "metadata.awpState";

    private final PageStateDao pageStateDao;
    private final EventPublisher eventPublisher;
    private final ReadAckConfigManager readAckConfigManager;
    private final ComalaPropertiesSetManager contentPropertyManager;

    public StateManager(PageStateDao pageStateDao, @ComponentImport EventPublisher eventPublisher, ReadAckConfigManager readAckConfigManager,
                        ComalaPropertiesSetManager contentPropertyManager) {
        this.pageStateDao = pageStateDao;
        this.eventPublisher = eventPublisher;
        this.readAckConfigManager = readAckConfigManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    public PageState setState(ValueStore valueStore, State state, boolean publishEvents, ConfluenceUser user, String comment,
                              Assignment assignment, ReadAck readAck) {
        return setState(valueStore, state, publishEvents, user, comment, assignment, readAck, null);
    }

    /**
     * Moves the value store's page into the state: a new entry is appended to the history with the
     * state's tasks and timer, the timers of the previous state are cancelled, and the value store
     * is given the new state.
     *
     * @param publishEvents whether to publish the transition, closed, assign and task create events
     * @param user          who changes the state; null for the system
     * @param comment       comment on the change, may be null
     * @param assignment    assignees and due date chosen for the state, may be null
     * @param readAck       the read confirmation of the workflow; it is kept apart from the state
     *                      history and started when the page enters the final state
     * @param reason        why the state is set other than by the workflow, may be null; an admin
     *                      override of the value store counts as ADMIN_OVERRIDE
     * @return the new state, or null when there is no page or no state to set
     */
    public PageState setState(ValueStore valueStore, State state, boolean publishEvents, ConfluenceUser user, String comment,
                              Assignment assignment, ReadAck readAck, StateChangeReason reason) {
        AbstractPage page = valueStore != null ? valueStore.getPage() : null;
        if (page == null || state == null) {
            log.warn("no page or no state to set: {} {}", page, state);
            return null;
        }
        Date now = new Date();
        String performer = user != null ? user.getName() : null;
        if (reason == null && valueStore.isAdminOverride()) {
            reason = StateChangeReason.ADMIN_OVERRIDE;
        }

        List<PageState> history = pageStateDao.getPageStates(page);
        PageState previous = history.isEmpty() ? null : history.get(history.size() - 1);

        PageState newState = new PageState(state.getName(), performer, now);
        newState.setId(nextId(history));
        newState.setPage(page);
        newState.setVersion(page.getVersion());
        newState.setComment(StringUtils.isNotBlank(comment) ? comment : null);
        newState.setDescription(state.getDescription());
        newState.setColour(state.getColour());
        newState.setTaskable(state.isTaskable());
        newState.setAssignable(state.isAssignable());
        newState.setVersionsCompleted(state.isVersionsCompleted());
        newState.setFinalStatus(state.isFinalState() ? PageState.FINAL_STATUS : null);
        newState.setStateChangeReason(reason);

        Date dueDate = assignment != null ? assignment.getDueDate() : null;
        setTimer(newState, state, valueStore, page, dueDate);
        if (newState.getActiveTimer() != null && isDueDateTimer(newState.getActiveTimer(), state, dueDate)) {
            DueDateRecord record = new DueDateRecord(performer, now, newState.getActiveTimer().getDueDate());
            newState.setCurrentDueDate(record);
            newState.addDueDateHistory(record);
        }

        if (assignment != null && assignment.hasAssignees()) {
            newState.assign(assignment);
        }

        List<PageTask> createdTasks = new ArrayList<>();
        for (Task task : state.getTasks()) {
            PageTask pageTask = new PageTask(performer, task, now);
            if (StringUtils.isNotBlank(task.getAssignee())) {
                pageTask.assign(new Assignment(performer, now, task.getAssignee(), null, null, null));
            }
            Timer taskTimer = task.getDueDateTimer();
            if (taskTimer != null) {
                DueDateRecord record = new DueDateRecord(performer, now, taskTimer.getDueDate(valueStore::getParameterValue, page));
                pageTask.setCurrentDueDate(record);
                pageTask.addDueDateHistory(record);
            }
            newState.getPageTasks().add(pageTask);
            createdTasks.add(pageTask);
        }

        if (previous != null) {
            previous.deactivateTimers();
        }
        history.add(newState);
        pageStateDao.setPageStates(page, history);
        contentPropertyManager.setStringProperty(page, STATE_METADATA_KEY, newState.getName());
        valueStore.setPageState(newState);
        log.debug("page {} set to state {} by {}", page, state.getName(), performer);
        readAckConfigManager.updateReadAck(page, newState, readAck, valueStore);

        if (publishEvents) {
            publishTransition(page, previous, newState, reason);
            if (newState.getLastAssignment() != null && page instanceof Page) {
                eventPublisher.publish(new PageAssignEvent(this, (Page) page, newState, newState.getLastAssignment()));
            } else if (newState.getLastAssignment() != null && page instanceof BlogPost) {
                eventPublisher.publish(new BlogPostAssignEvent(this, (BlogPost) page, newState, newState.getLastAssignment()));
            }
            for (PageTask task : createdTasks) {
                publishTaskCreated(page, newState, task);
                if (task.getCurrentAssignment() != null && page instanceof Page) {
                    eventPublisher.publish(new PageTaskAssignEvent(this, (Page) page, newState, task, task.getCurrentAssignment(), true));
                } else if (task.getCurrentAssignment() != null && page instanceof BlogPost) {
                    eventPublisher.publish(new BlogPostTaskAssignEvent(this, (BlogPost) page, newState, task, task.getCurrentAssignment(), true));
                }
            }
        }
        return newState;
    }

    /**
     * Adds a task to the page's latest state and publishes the task create event.
     */
    public void addTask(AbstractPage page, PageTask task) {
        List<PageState> history = pageStateDao.getPageStates(page);
        if (history.isEmpty()) {
            log.warn("cannot add task {} to {}: the page has no state", task, page);
            return;
        }
        PageState latest = history.get(history.size() - 1);
        latest.getPageTasks().add(task);
        pageStateDao.setPageStates(page, history);
        publishTaskCreated(page, latest, task);
    }

    /**
     * Stores the task's assignments, completions, name, comment and due dates on the task with the
     * same id in the page's latest state.
     */
    public void updateTask(AbstractPage page, PageTask task) {
        List<PageState> history = pageStateDao.getPageStates(page);
        if (history.isEmpty()) {
            log.warn("cannot update task {} of {}: the page has no state", task, page);
            return;
        }
        PageState latest = history.get(history.size() - 1);
        if (latest.getPageTasks().getById(task.getId()) == null) {
            log.warn("cannot update task {} of {}: the latest state has no such task", task, page);
            return;
        }
        latest.getPageTasks().update(task);
        pageStateDao.setPageStates(page, history);
    }

    /**
     * Moves the task to the deleted tasks of the page's latest state, recording the current user,
     * the date and the comment, and publishes the task deleted event.
     */
    public void removeTask(AbstractPage page, PageTask task, String comment) {
        List<PageState> history = pageStateDao.getPageStates(page);
        if (history.isEmpty()) {
            log.warn("cannot remove task {} of {}: the page has no state", task, page);
            return;
        }
        PageState latest = history.get(history.size() - 1);
        PageTask stored = latest.getPageTasks().getById(task.getId());
        if (stored == null) {
            log.warn("cannot remove task {} of {}: the latest state has no such task", task, page);
            return;
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        DeletionActivity deletion = new DeletionActivity(user != null ? user.getName() : null, new Date(),
                StringUtils.isNotBlank(comment) ? comment : null);
        latest.getPageTasks().remove(stored.getId());
        stored.setDeletion(deletion);
        latest.getPageTasks().addDeletedTask(stored);
        task.setDeletion(deletion);
        pageStateDao.setPageStates(page, history);

        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskDeletedEvent(this, (Page) page, latest, stored));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(new BlogPostTaskDeletedEvent(this, (BlogPost) page, latest, stored));
        }
    }

    /**
     * Stores the fired date and activity of the timer on the timer of the same name and due date in
     * the page's latest state.
     */
    public void updateTimer(AbstractPage page, PageStateTimer timer) {
        List<PageState> history = pageStateDao.getPageStates(page);
        if (history.isEmpty() || timer == null) {
            log.warn("cannot update timer {} of {}: the page has no state", timer, page);
            return;
        }
        PageState latest = history.get(history.size() - 1);
        for (PageStateTimer stored : latest.getTimers()) {
            if (StringUtils.equals(stored.getName(), timer.getName())
                    && Objects.equals(stored.getDueDate(), timer.getDueDate())) {
                stored.fire(timer.getFired());
                stored.setActive(timer.isActive());
                pageStateDao.setPageStates(page, history);
                return;
            }
        }
        log.warn("cannot update timer {} of {}: the latest state has no such timer", timer, page);
    }

    /**
     * The approval that leads into the state: the first approval of a state whose approved state it
     * is. Without one, a new approval named after the state, for approving the page when it is put
     * into the state directly.
     */
    public Approval getOrCreatePreceedingApproval(State state) {
        for (State preceeding : state.getPreceedingStates()) {
            if (state.getName().equals(preceeding.getApprovedStateName()) && !preceeding.getApprovals().isEmpty()) {
                return preceeding.getApprovals().get(0);
            }
        }
        return new Approval(state.getName(), null);
    }

    private static int nextId(List<PageState> history) {
        int max = 0;
        for (PageState pageState : history) {
            max = Math.max(max, pageState.getId());
        }
        return max + 1;
    }

    /**
     * Gives the new state one active timer: the due date chosen for it, else the earliest due of the
     * state's timers.
     */
    private void setTimer(PageState newState, State state, ValueStore valueStore, AbstractPage page, Date dueDate) {
        if (dueDate != null) {
            newState.addTimer(new PageStateTimer(Timer.DUE_DATE_TIMERNAME, dueDate));
            return;
        }
        PageStateTimer earliest = null;
        for (Timer timer : state.getAllTimers()) {
            Date timerDueDate = timer.getDueDate(valueStore::getParameterValue, page);
            if (timerDueDate != null && (earliest == null || timerDueDate.before(earliest.getDueDate()))) {
                earliest = new PageStateTimer(timer.getName(), timerDueDate);
            }
        }
        if (earliest != null) {
            newState.addTimer(earliest);
        }
    }

    private static boolean isDueDateTimer(PageStateTimer timer, State state, Date dueDate) {
        return dueDate != null || (state.getDueDateTimer() != null && Timer.DUE_DATE_TIMERNAME.equals(timer.getName()));
    }

    private void publishTransition(AbstractPage page, PageState previous, PageState newState, StateChangeReason reason) {
        if (page instanceof Page) {
            Page p = (Page) page;
            if (reason == StateChangeReason.SPACE_INITIALISE) {
                eventPublisher.publish(new PageStateInitEvent(this, p, previous, newState, reason));
            } else if (reason == StateChangeReason.ADMIN_OVERRIDE) {
                eventPublisher.publish(new PageStateTransitionOverrideEvent(this, p, previous, newState, reason));
            } else {
                eventPublisher.publish(new PageStateTransitionEvent(this, p, previous, newState));
            }
            if (previous != null) {
                eventPublisher.publish(new PageStateClosedEvent(this, p, previous, newState));
            }
        } else if (page instanceof BlogPost) {
            BlogPost b = (BlogPost) page;
            if (reason == StateChangeReason.SPACE_INITIALISE) {
                eventPublisher.publish(new BlogPostStateInitEvent(this, b, previous, newState, reason));
            } else if (reason == StateChangeReason.ADMIN_OVERRIDE) {
                eventPublisher.publish(new BlogPostStateTransitionOverrideEvent(this, b, previous, newState, reason));
            } else {
                eventPublisher.publish(new BlogPostStateTransitionEvent(this, b, previous, newState));
            }
            if (previous != null) {
                eventPublisher.publish(new BlogPostStateClosedEvent(this, b, previous, newState));
            }
        }
    }

    private void publishTaskCreated(AbstractPage page, PageState state, PageTask task) {
        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskCreateEvent(this, (Page) page, state, task));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(new BlogPostTaskCreateEvent(this, (BlogPost) page, state, task));
        }
    }
}
