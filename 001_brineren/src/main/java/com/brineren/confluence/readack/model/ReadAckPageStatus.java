package com.brineren.confluence.readack.model;

import java.util.List;

/**
 * A page's read confirmation as the REST resource returns it: the page status, how many readers
 * are pending and how many have confirmed, the dates, the current user's own status and, when
 * expanded, the readers' records.
 */
public class ReadAckPageStatus {
    private Long pageId;
    private ReadAckStatusType.PageStatusType pageStatus;
    private Integer pendingUsers;
    private Integer ackUsers;
    /**
     * Epoch milliseconds; null means no due date.
     */
    private Long dueDate;
    private Long creationDate;
    private Boolean changeDueDate;
    private Boolean approverRequestOption;
    /**
     * The current user's status, or null when the user is not a reader.
     */
    private ReadAckUserStatus userStatus;
    /**
     * The readers' records; null unless the status was expanded.
     */
    private List<ReadAckRecordImpl> users;

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public ReadAckStatusType.PageStatusType getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(ReadAckStatusType.PageStatusType pageStatus) {
        this.pageStatus = pageStatus;
    }

    public Integer getPendingUsers() {
        return pendingUsers;
    }

    public void setPendingUsers(Integer pendingUsers) {
        this.pendingUsers = pendingUsers;
    }

    public Integer getAckUsers() {
        return ackUsers;
    }

    public void setAckUsers(Integer ackUsers) {
        this.ackUsers = ackUsers;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getChangeDueDate() {
        return changeDueDate;
    }

    public void setChangeDueDate(Boolean changeDueDate) {
        this.changeDueDate = changeDueDate;
    }

    public Boolean getApproverRequestOption() {
        return approverRequestOption;
    }

    public void setApproverRequestOption(Boolean approverRequestOption) {
        this.approverRequestOption = approverRequestOption;
    }

    public ReadAckUserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(ReadAckUserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public List<ReadAckRecordImpl> getUsers() {
        return users;
    }

    public void setUsers(List<ReadAckRecordImpl> users) {
        this.users = users;
    }
}
