/*
 * A rejection entry: its constructor values pass unchanged to AbstractApprovalCompletion, and
 * getOutcome() always reports the fixed string "rejected".
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.Rejection;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public class RejectionCompletion extends AbstractApprovalCompletion implements Rejection
{
    public RejectionCompletion( String name, long id, String userName, Date date, String comment, SignatureType signatureType ) {
        super( name, id, userName, date, comment, signatureType );
    }

    @Override
    public String getOutcome() {
        return "rejected";
    }

}
