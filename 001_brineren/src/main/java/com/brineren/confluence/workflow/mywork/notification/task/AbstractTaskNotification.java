/*
 * Shared base for notifications about a single workflow task on a page. It fixes the task icon and
 * the "task" entity, keys ids on page, state and task, adds the task name to the superclass
 * metadata, and links to the page with the task's activity id.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.workflow.event.TaskEvent;

public abstract class AbstractTaskNotification extends AbstractAdhocNotification {

    TaskEvent event;

    protected AbstractTaskNotification(final TaskEvent event) {
        super(event);

        this.event = event;

    }

    @Override
    public String getIconUrlPath() {
        return "/download/resources/com.brineren.workflow/images/awp-ico-task.png";
    }

    @Override
    public String getEntity() {
        return "task";
    }

    /**
     * Page id, state-name hash and task-name hash joined by dashes; two tasks with the same name
     * at the same state share an id.
     */
    @Override
    public String globalId() {
        return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getTask().getName().hashCode();
    }

    @Override
    public String getGroupingId() {
        return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getTask().getName().hashCode();
    }

    @Override
    public MyworkWorkflowMetadata getMetadata(final String toUser) {
        final MyworkWorkflowMetadata metadata = super.getMetadata(toUser);

        metadata.setTask(event.getTask().getName());
        return metadata;
    }

    /**
     * For content id 42 and activity id "t1" this yields
     * "/pages/viewpage.action?pageId=42&task=t1"; the id comes from the event's content, not from
     * page.
     */
    @Override
    public String getItemUrlPath(final String toUser) {
        return "/pages/viewpage.action?pageId=" + event.getContent().getId() + "&task=" + event.getTask().getActivityId();
    }

}
