/*
 * Plain mutable record with field-level JAXB access. Its getters and setters satisfy
 * BaseReadAckRecord, so a per-user acknowledgment built in memory can be exposed through the same
 * interface as the stored record. Timestamps are Long values, the status is the UserStatusType
 * enum, and the assignment type is held in its string form.
 */
package com.brineren.confluence.readack.model;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Directly maps to the {@link BaseReadAckRecord} interface and used to
 * json-ify the record object that gets sent to the application view. The fields on this
 * object have to match up with the {@link BaseReadAckRecord} interface.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckRecordImpl implements BaseReadAckRecord {
    /**
     * Excluded from serialization and has no setter, so it stays null on instances built here, and
     * getId returns that null.
     */
    @XmlTransient private Long id;
    private String userKey;
    private Long pageId;
    private Integer pageVersion;
    private Integer pageStateId;
    private ReadAckStatusType.UserStatusType status;
    private Long dueDateTimestamp;
    private Long creationTimestamp;
    /**
     * Neither acknowledgedTimestamp nor closedTimestamp is set by the constructor; both remain
     * null until their setters run.
     */
    private Long acknowledgedTimestamp;
    private Long closedTimestamp;
    /**
     * Kept as a String rather than a ReadAckAssignmentType, so the setter accepts any text and
     * nothing in this class parses it back.
     */
    private String assignmentType;

    /**
     * JAXB needs a no-argument constructor to create the instance before it fills the fields.
     */
    public ReadAckRecordImpl() {
    }

    /**
     * Sets every field except id and the acknowledged and closed timestamps. assignmentType must
     * be non-null because its toString is called.
     */
    public ReadAckRecordImpl(
            String userKey,
            Long pageId,
            Integer pageVersion,
            Integer pageStateId,
            ReadAckStatusType.UserStatusType status,
            Long dueDateTimestamp,
            Long creationTimestamp,
            ReadAckAssignmentType assignmentType) {
        this.userKey = userKey;
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.pageStateId = pageStateId;
        this.status = status;
        this.dueDateTimestamp = dueDateTimestamp;
        this.creationTimestamp = creationTimestamp;
        this.assignmentType = assignmentType.toString();
    }

    public Long getId() {
        return id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public Integer getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }

    public Integer getPageStateId() {
        return pageStateId;
    }

    public void setPageStateId(Integer pageStateId) {
        this.pageStateId = pageStateId;
    }

    public ReadAckStatusType.UserStatusType getStatus() {
        return status;
    }

    public void setStatus(ReadAckStatusType.UserStatusType status) {
        this.status = status;
    }

    public Long getDueDateTimestamp() {
        return dueDateTimestamp;
    }

    public void setDueDateTimestamp(Long dueDateTimestamp) {
        this.dueDateTimestamp = dueDateTimestamp;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Long getAcknowledgedTimestamp() {
        return acknowledgedTimestamp;
    }

    public void setAcknowledgedTimestamp(Long ackTimestamp) {
        this.acknowledgedTimestamp = ackTimestamp;
    }

    public Long getClosedTimestamp() {
        return closedTimestamp;
    }

    public void setClosedTimestamp(Long closedTimestamp) {
        this.closedTimestamp = closedTimestamp;
    }

    public String getAssignmentType() {
        return assignmentType;
    }

    public void setAssignmentType(String assignmentType) {
        this.assignmentType = assignmentType;
    }
}
