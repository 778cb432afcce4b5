package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.tasks.model.PageTask;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pending task in the tasks content property: its id, name and type, who created it and when,
 * the user name it is assigned to and its due date (epoch milliseconds).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class PendingTasksContentProperty {

    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("type")
    private String type;
    @JsonProperty("createdBy")
    private String createdBy;
    @JsonProperty("created")
    private Long created;
    @JsonProperty("assignedTo")
    private String assignedTo;
    @JsonProperty("dueDate")
    private Long dueDate;

    public static PendingTasksContentProperty fromTask(PageTask task) {
        PendingTasksContentProperty property = new PendingTasksContentProperty();
        property.id = task.getId();
        property.name = task.getName();
        property.type = task.getType() != null ? task.getType().getName() : null;
        property.createdBy = task.getPerformer();
        property.created = task.getDate() != null ? task.getDate().getTime() : null;
        property.assignedTo = task.getAssignee();
        property.dueDate = task.getDueDate() != null ? task.getDueDate().getTime() : null;
        return property;
    }

    /**
     * The user name of the current assignee, or null.
     */
    public String getAssignedTo() {
        return assignedTo;
    }
}
