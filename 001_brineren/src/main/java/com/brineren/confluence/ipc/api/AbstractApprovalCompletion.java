/*
 * Holds the details of one completed approval step: name, activity id, performer, date, comment
 * and signature type, all fixed at construction. getUserName and getPerformer return the same
 * stored name, and the numeric activity id is exposed as decimal text, so 42 becomes "42".
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public abstract class AbstractApprovalCompletion {

    private final String name;
    private final long activityId;
    private final String userName;
    private final Date date;
    private final String comment;
    private final SignatureType signatureType;

    public AbstractApprovalCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType)
    {
        this.name = name;
        this.activityId = id;
        this.userName = userName;
        // Stored and returned by getDate as the same Date object.
        this.date = date;
        this.comment = comment;
        this.signatureType = signatureType;
    }

    public String getName() {
        return name;
    }

    @Deprecated
    public String getUserName() {
        return userName;
    }

    public String getPerformer() {
        return userName;
    }

    public Date getDate() {
        return date;
    }

    public String getActivityId() {
        return Long.toString(activityId);
    }

    public String getComment() {
        return comment;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }
}
