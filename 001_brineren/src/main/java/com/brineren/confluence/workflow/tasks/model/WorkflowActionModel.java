package com.brineren.confluence.workflow.tasks.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A workflow trigger action (wiki markup) to run later on a page as the user who queued it, with the
 * properties of the workflow and of the value store it was queued from.
 */
public class WorkflowActionModel implements QueuedJobModel {

    private long pageId;
    private String action;
    private String userName;
    private String newEvent;
    private Map<String, Object> workflowProps = new HashMap<>();
    private Map<String, Object> valueStoreProps = new HashMap<>();

    public WorkflowActionModel() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public WorkflowActionModel(long pageId, String action, String userName, String newEvent, Map workflowProps, Map valueStoreProps) {
        this.pageId = pageId;
        this.action = action;
        this.userName = userName;
        this.newEvent = newEvent;
        setWorkflowProps(workflowProps);
        setValueStoreProps(valueStoreProps);
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The user the action runs as; null for an anonymous user.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The custom event published after the action ran, or null for none.
     */
    public String getNewEvent() {
        return newEvent;
    }

    public void setNewEvent(String newEvent) {
        this.newEvent = newEvent;
    }

    public Map<String, Object> getWorkflowProps() {
        return workflowProps;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setWorkflowProps(Map workflowProps) {
        this.workflowProps = workflowProps == null ? new HashMap<>() : new HashMap<>(workflowProps);
    }

    public Map<String, Object> getValueStoreProps() {
        return valueStoreProps;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setValueStoreProps(Map valueStoreProps) {
        this.valueStoreProps = valueStoreProps == null ? new HashMap<>() : new HashMap<>(valueStoreProps);
    }

    @Override
    public String toString() {
        return "WorkflowActionModel{pageId=" + pageId + ", userName=" + userName + ", newEvent=" + newEvent + ", action=" + action + "}";
    }
}
