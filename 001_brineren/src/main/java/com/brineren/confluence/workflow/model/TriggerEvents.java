package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.brineren.confluence.states.event.DummyStateSelectEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.DummyTaskAssignEvent;
import com.brineren.confluence.tasks.event.DummyTaskCompleteEvent;
import com.brineren.confluence.tasks.event.DummyTaskCreateEvent;
import com.brineren.confluence.tasks.event.DummyTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.TaskEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllApproveEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllRejectEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.workflow.event.WorkflowEvent;

import java.util.Locale;

/**
 * Event helpers for triggers: the page or label an event is about, and the prototype event a
 * trigger's event name stands for.
 */
public final class TriggerEvents {

    public static final String PAGE_CREATED = "pagecreated";
    public static final String PAGE_UPDATED = "pageupdated";
    public static final String LABEL_ADDED = "labeladded";
    public static final String LABEL_REMOVED = "labelremoved";
    public static final String PAGE_APPROVED = "pageapproved";
    public static final String PAGE_REJECTED = "pagerejected";
    public static final String STATE_SELECTED = "stateselected";
    public static final String STATE_EXPIRED = "stateexpired";
    public static final String TASK_CREATED = "taskcreated";
    public static final String TASK_ASSIGNED = "taskassigned";
    public static final String TASK_COMPLETED = "taskcompleted";
    public static final String TASK_EXPIRED = "taskexpired";

    private static final Object SOURCE = TriggerEvents.class;

    private TriggerEvents() {
    }

    /**
     * The label a label event is about; null for any other event.
     */
    public static Label getLabel(ConfluenceEvent event) {
        return event instanceof LabelEvent ? ((LabelEvent) event).getLabel() : null;
    }

    /**
     * The page or blog post the event is about; null when it is about something else.
     */
    public static AbstractPage getPage(ConfluenceEvent event) {
        ContentEntityObject content = null;
        if (event instanceof LabelEvent) {
            content = ((LabelEvent) event).getLabelled();
        } else if (event instanceof ContentEvent) {
            content = ((ContentEvent) event).getContent();
        } else if (event instanceof TaskEvent) {
            content = ((TaskEvent) event).getAbstractPage();
        } else if (event instanceof WorkflowEvent) {
            content = ((WorkflowEvent) event).getContent();
        }
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    /**
     * The prototype event for a trigger's event name. A name that is not a known event is a
     * custom event, published by another trigger's "newevent".
     *
     * @param name  the event name as written in the trigger macro
     * @param task  for task events: the task name, or null for any task
     * @param state for task events: the state name, or null for any state
     */
    public static ConfluenceEvent getPrototype(String name, String task, String state) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        switch (key) {
            case PAGE_CREATED:
                return new PageCreateEvent(SOURCE, new Page());
            case PAGE_UPDATED:
                return new PageUpdateEvent(SOURCE, new Page(), null, false, PageUpdateTrigger.UNKNOWN);
            case LABEL_ADDED:
                return new LabelAddEvent(SOURCE, null, null);
            case LABEL_REMOVED:
                return new LabelRemoveEvent(SOURCE, null, null);
            case PAGE_APPROVED:
                return new AbstractPageAllApproveEvent(SOURCE);
            case PAGE_REJECTED:
                return new AbstractPageAllRejectEvent(SOURCE);
            case STATE_SELECTED:
                return new DummyStateSelectEvent(SOURCE);
            case STATE_EXPIRED:
                return new StateExpireEvent(SOURCE, null, state == null ? null : new PageState(state), null);
            case TASK_CREATED:
                return state == null ? new DummyTaskCreateEvent(task) : new DummyTaskCreateEvent(task, state);
            case TASK_ASSIGNED:
                return state == null ? new DummyTaskAssignEvent(task) : new DummyTaskAssignEvent(task, state);
            case TASK_COMPLETED:
                return state == null ? new DummyTaskCompleteEvent(task) : new DummyTaskCompleteEvent(task, state);
            case TASK_EXPIRED:
                return state == null ? new DummyTaskDueDateExpiredEvent(task) : new DummyTaskDueDateExpiredEvent(task, state);
            default:
                return new WorkflowCustomEvent(SOURCE, null, name, true, null);
        }
    }
}
