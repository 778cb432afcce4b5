package com.brineren.confluence.workflow.mywork.model;

/**
 * The workflow details an in-app notification carries besides its texts: the user it is for, the space, the
 * state, and for task notifications the task and its due date text.
 */
public class MyworkWorkflowMetadata {

    private String user;
    private String spaceKey;
    private String state;
    private String task;
    private String duedate;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getDuedate() {
        return duedate;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }
}
