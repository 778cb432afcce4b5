/*
 * A rejection completion that also implements PartialRejection. It adds no behaviour, so
 * getOutcome() still returns "rejected", inherited from RejectionCompletion.
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.PartialRejection;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public class PartialRejectionCompletion extends RejectionCompletion implements PartialRejection
{
    public PartialRejectionCompletion( String name, long id, String userName, Date date, String comment, SignatureType signatureType ) {
        super( name, id, userName, date, comment, signatureType );
    }

}
