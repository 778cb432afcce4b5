/*
 * Holds one task's data for XML and JSON output. The constructor fixes the id, name, assignee and
 * completion flag and derives a short display name from the name. The remaining fields and the
 * action list are filled in afterwards through setters and addAction. The outer type is bound by
 * field, so every field is written out, while each nested Action is bound through its getters.
 */
package com.brineren.confluence.adhoctasks.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.i18n.ComalaI18nBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Task model class that represents a Task into XML and JSon representations
 *
 */
@XmlRootElement(name = "task")
@XmlAccessorType(XmlAccessType.FIELD)
public class Task {

    /**
     * Longest name kept whole in shortName; longer names are cut to this many characters and
     * marked with an ellipsis.
     */
    public static final int MAX_TASK_NAME = 40;

    private String id;
    private String name;
    private String shortName;

    private User assignee;
    private boolean completed;

    /**
     * Starts empty so addAction can append without a null check; getActions returns this same
     * list, so changes made through it appear in the output.
     */
    private List<Action> actions = new ArrayList<>();
    private String hint;

    private String date;

    private String lastAction;

    private User actor;

    private String comment;

    private String dueDate;

    private String friendlyDueDate;


    public Task() {}

    /**
     * Specialized Task constructor that receives the xml:id values and truncates the shortName value when necessary
     * @param id the id of a task
     * @param name the name of a task
     * @param assignee the assignee of a task
     * @param completed whether this task is complete or not
     */
    public Task (String id, String name, User assignee, boolean completed){
        this();
        this.id = id;
        this.name = name;

        // A null name fails here with a NullPointerException. A 45-character name becomes its
        // first 40 characters plus "...", 43 in all, while a name of exactly 40 characters is kept
        // unchanged.
        if(name.length() > MAX_TASK_NAME)
            shortName = name.substring(0, MAX_TASK_NAME) + "...";
        else
            shortName = name;

        this.assignee = assignee;
        this.completed = completed;
    }

    public void addAction(Action action){
        this.actions.add(action);
    }

    public List<Action> getActions(){
        return this.actions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public User getAssignee() {
        return assignee;
    }

    public String getComment() {
        return comment;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getShortName() {
        return shortName;
    }

    public void setComment(String comment) {
        // Null is stored as an empty string, so after this setter runs the comment is never null;
        // a task whose setter was never called still holds null.
        if(comment == null)
            comment = "";
        this.comment = comment;
    }

    public User getActor() {
        return actor;
    }

    public void setActor(User actor) {
        this.actor = actor;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLastAction() {
        return lastAction;
    }

    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }

    /**
     * Property access makes JAXB read id and caption through the getters, so the output carries
     * the translated caption, not the stored key.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class Action {

        public static final Action VIEW = new Action("view", "com.brineren.tasks.actions.complete");
        public static final Action COMPLETE = new Action("complete", "com.brineren.tasks.actions.complete");
        public static final Action ASSIGN = new Action("assign", "com.brineren.tasks.actions.assign");
        public static final Action REMOVE = new Action("remove", "com.brineren.tasks.actions.delete");

        String id;
        String caption;

        public Action() {
        }

        /**
         * Package-private, so outside code uses the constants or the public no-argument
         * constructor and setters; caption holds a message key, not display text.
         */
        Action(String id, String caption){
            this.id = id;
            this.caption = caption;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Translates the stored key on every call without caching, so the text depends on the i18n
         * bean at the moment it is read.
         */
        public String getCaption(){
            return ComalaI18nBean.getComalaI18nBean().getText(this.caption);
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getFriendlyDueDate() {
        return friendlyDueDate;
    }

    public void setFriendlyDueDate(String friendlyDueDate) {
        this.friendlyDueDate = friendlyDueDate;
    }
}
