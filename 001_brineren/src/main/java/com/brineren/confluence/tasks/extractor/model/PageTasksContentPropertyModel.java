/*
 * Gives a page's tasks their JSON form. Only the three annotated fields are mapped, under the keys
 * pending, assignees and completed, because the class-level settings turn off detection of plain
 * fields and getters. Callers fill the model through its setters, and the class has no getters of
 * its own.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks content property of a page: the pending tasks of its current state, the user keys of
 * their assignees, and the completed tasks.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class PageTasksContentPropertyModel {

    /**
     * The list starts empty rather than null, so a model whose pending tasks are never set still
     * holds a list.
     */
    @JsonProperty("pending")
    private List<PendingTasksContentProperty> pendingTasksContentProperties = new ArrayList<>();

    /**
     * Unlike the two lists, this starts null until it is set.
     */
    @JsonProperty("assignees")
    private UserKeyListContentProperty userKeyListContentProperty;

    @JsonProperty("completed")
    private List<CompletedTasksContentProperty> completedTasksContentProperties = new ArrayList<>();

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to it
     * show in the model.
     */
    public void setPendingTasksContentProperties(List<PendingTasksContentProperty> pendingTasksContentProperties) {
        this.pendingTasksContentProperties = pendingTasksContentProperties;
    }

    public void setUserKeyListContentProperty(UserKeyListContentProperty userKeyListContentProperty) {
        this.userKeyListContentProperty = userKeyListContentProperty;
    }

    public void setCompletedTasksContentProperties(List<CompletedTasksContentProperty> completedTasksContentProperties) {
        this.completedTasksContentProperties = completedTasksContentProperties;
    }
}
