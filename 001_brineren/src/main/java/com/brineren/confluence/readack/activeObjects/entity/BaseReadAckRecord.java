package com.brineren.confluence.readack.activeObjects.entity;

import com.brineren.confluence.readack.model.ReadAckStatusType;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Column set of one reader's read confirmation of a page: who, which page version and state,
 * the reader's status and when it was asked, due, confirmed or closed. Timestamps are epoch
 * milliseconds; null means the event has not happened. The assignment type is the string form of
 * a ReadAckAssignmentType.
 */
public interface BaseReadAckRecord {

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    Long getId();

    @NotNull
    String getUserKey();
    void setUserKey(String userKey);

    @NotNull
    Long getPageId();
    void setPageId(Long pageId);

    Integer getPageVersion();
    void setPageVersion(Integer pageVersion);

    Integer getPageStateId();
    void setPageStateId(Integer pageStateId);

    @NotNull
    ReadAckStatusType.UserStatusType getStatus();
    void setStatus(ReadAckStatusType.UserStatusType status);

    Long getDueDateTimestamp();
    void setDueDateTimestamp(Long dueDateTimestamp);

    Long getCreationTimestamp();
    void setCreationTimestamp(Long creationTimestamp);

    Long getAcknowledgedTimestamp();
    void setAcknowledgedTimestamp(Long acknowledgedTimestamp);

    Long getClosedTimestamp();
    void setClosedTimestamp(Long closedTimestamp);

    String getAssignmentType();
    void setAssignmentType(String assignmentType);
}
