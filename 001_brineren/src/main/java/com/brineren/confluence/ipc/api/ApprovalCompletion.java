/*
 * Approval outcome variant of the completion record: all data comes from the base class, and every
 * instance reports the outcome "approved" and isApproved as true.
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public class ApprovalCompletion extends AbstractApprovalCompletion implements Approval {

    public ApprovalCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType)
    {
        super(name, id, userName, date, comment, signatureType);
    }

    public String getOutcome() {
        return "approved";
    }

    public boolean isApproved() {
        return true;
    }

}
