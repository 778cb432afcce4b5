/*
 * A mutable bean of three optional filters that are set one by one before the bean is handed to a
 * record search.
 */
package com.brineren.confluence.readack.model;

/**
 * Filter for read confirmation records. A null field does not filter.
 */
public class ReadAckSearchCriteria {
    private Long pageId;
    /**
     * Compared with a record's user key string; the report manager fills it from the user's key.
     */
    private String userKey;
    private ReadAckStatusType.UserStatusType status;

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public ReadAckStatusType.UserStatusType getStatus() {
        return status;
    }

    public void setStatus(ReadAckStatusType.UserStatusType status) {
        this.status = status;
    }
}
