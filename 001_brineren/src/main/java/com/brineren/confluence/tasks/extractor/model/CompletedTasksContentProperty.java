/*
 * Flattens a page task and its last completion into a JSON record for the tasks content property.
 * Jackson auto-detection of fields and getters is switched off, so only the fields annotated with
 * JsonProperty are written, under those names. fromTask fills them from the task.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A completed task in the tasks content property: its id, name and type, and who completed it,
 * when (epoch milliseconds) and with which outcome.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class CompletedTasksContentProperty {

    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("type")
    private String type;
    @JsonProperty("completedBy")
    private String completedBy;
    /**
     * Boxed so that it stays null when there is no completion or the completion has no date.
     */
    @JsonProperty("completed")
    private Long completed;
    @JsonProperty("outcome")
    private String outcome;

    public static CompletedTasksContentProperty fromTask(PageTask task) {
        CompletedTasksContentProperty property = new CompletedTasksContentProperty();
        property.id = task.getId();
        property.name = task.getName();
        property.type = task.getType() != null ? task.getType().getName() : null;
        TaskCompletion completion = task.getLastCompletion();
        // Without a completion, completedBy, completed and outcome stay null, while id, name and
        // type are still set.
        if (completion != null) {
            property.completedBy = completion.getPerformer();
            property.completed = completion.getDate() != null ? completion.getDate().getTime() : null;
            property.outcome = completion.getOutcome();
        }
        return property;
    }
}
