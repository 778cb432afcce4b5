/*
 * A partial approval: it takes the same six constructor values as ApprovalCompletion but overrides
 * isApproved().
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.PartialApproval;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public class PartialApprovalCompletion extends ApprovalCompletion implements PartialApproval
{
    public PartialApprovalCompletion( String name, long id, String userName, Date date, String comment, SignatureType signatureType ) {
        super( name, id, userName, date, comment, signatureType );
    }

    /**
     * Always false, so a partial approval never counts as approved.
     */
    @Override
    public boolean isApproved() {
        return false;
    }

}
