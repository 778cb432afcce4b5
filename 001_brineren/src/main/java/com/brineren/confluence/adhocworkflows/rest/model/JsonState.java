/*
 * One serialized state entry under the XML root "state". Because access is by field, JAXB reads
 * and writes the private fields directly, and the getters and setters are only for Java callers.
 * The numeric and boolean fields default to 0 and false when never set.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One entry of a page's state history, as JsonStates lists it.
 */
@XmlRootElement(name = "state")
@XmlAccessorType(XmlAccessType.FIELD)
public class JsonState {

    /**
     * The activity id is kept as a string.
     */
    private String activityId;

    private String name;

    private String description;

    private String userName;

    /**
     * The content version is an int and stays 0 when never set.
     */
    private int contentVersion;

    /**
     * published, taskable and assignable are independent flags and stay false unless set.
     */
    private boolean published;

    private boolean taskable;

    private boolean assignable;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(int contentVersion) {
        this.contentVersion = contentVersion;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }
}
