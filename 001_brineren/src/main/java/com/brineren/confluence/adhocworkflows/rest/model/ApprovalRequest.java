/*
 * Carries the input for an approval request: the approval name, a note, the acting user, a
 * password, one or more assignees and an optional due date. The constructors differ only in how
 * assignees arrive: a single Assignee, an array or a comma-separated string. They also differ in
 * whether a due date is given. The single and array forms without a date pass null for it.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Assignee;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "approvalRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalRequest {

    private String name;
    private String note;
    private String user;
    /**
     * A single assignee is wrapped in a one-element array, so callers read one shape.
     */
    private Assignee[] assignees;
    private String password;
    private String dueDate;

    public ApprovalRequest() {
    }

    public ApprovalRequest(String name, String note, String user, String password, Assignee assignee) {
        this(name, note, user, password, assignee, null);
    }

    public ApprovalRequest(String name, String note, String user, String password, Assignee[] assignees) {
        this(name, note, user, password, assignees, null);
    }

    // assignees is a comma-separated list of user names
    public ApprovalRequest(String name, String note, String user, String password, String assignees) {
        this.name = name;
        this.note = note;
        this.user = user;
        this.password = password;
        // StringUtils.split drops empty tokens and each name is trimmed, so "a,,b " yields "a" and
        // "b"; each Assignee gets null as its second argument, and dueDate stays null.
        this.assignees = Arrays.asList(StringUtils.split(assignees, ",")).stream()
                .map(assignee -> new Assignee(assignee.trim(), null)).toArray(Assignee[]::new);
    }

    public ApprovalRequest(String name, String note, String user, String password, Assignee assignee, String dueDate) {
        this.name = name;
        this.note = note;
        this.user = user;
        // The array is created here, so a null assignee still yields a one-element array holding
        // null.
        this.assignees = new Assignee[] {assignee};
        this.password = password;
        this.dueDate = dueDate;
    }

    public ApprovalRequest(String name, String note, String user, String password, Assignee[] assignees, String dueDate) {
        this.name = name;
        this.note = note;
        this.user = user;
        // The given array is stored as is, not copied.
        this.assignees = assignees;
        this.password = password;
        this.dueDate = dueDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Assignee[] getAssignees() {
        return assignees;
    }

    public void setAssignees(Assignee[] assignees) {
        this.assignees = assignees;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
