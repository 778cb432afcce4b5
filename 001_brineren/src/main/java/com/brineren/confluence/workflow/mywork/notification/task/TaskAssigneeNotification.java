/*
 * Notification that a user was assigned a workflow task; it titles the item with the task name,
 * describes it with the assignment comment and adds a localized due-date line to the task
 * metadata.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.workflow.event.TaskAssignEvent;

public class TaskAssigneeNotification extends AbstractTaskNotification {

    TaskAssignEvent event;

    public TaskAssigneeNotification(final TaskAssignEvent event) {
        super(event);

        this.event = event;

    }

    @Override
    public String getItemTitle() {
        return event.getTask().getName();
    }

    @Override
    public String getDescription() {
        return event.getAssignment().getComment();
    }

    @Override
    public String getAction() {
        return "assigned";
    }

    /**
     * Runs after the base adds the task name. A set due date becomes the localized due-date label,
     * a space and the pretty-formatted date; with no due date the field is set to "" rather than
     * left as the superclass left it.
     */
    @Override
    public MyworkWorkflowMetadata getMetadata(final String toUser) {
        final MyworkWorkflowMetadata metadata = super.getMetadata(toUser);

        if (event.getTask().getDueDate() != null)
        {
            final String dueDate = FancyDateFormatter.decorateDateTimePretty(event.getTask().getDueDate(), false);
            metadata.setDuedate(ComalaI18nBean.getComalaI18nBean().getText("brineren.awp.tasks.dueDate") + " " + dueDate);
        } else
        {
            metadata.setDuedate("");
        }

        return metadata;
    }

}
