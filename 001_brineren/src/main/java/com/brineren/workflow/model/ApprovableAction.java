package com.brineren.workflow.model;

/**
 * An action that can be approved or rejected. The can methods tell whether that is allowed now;
 * the is methods tell what already happened.
 */
public interface ApprovableAction extends Action, Assignable
{
    /**
     * @return Whether this action can be approved
     */
    boolean canApprove();

    /**
     * @return Whether this action can be rejected
     */
    boolean canReject();

    /**
     * @return Whether this action has been approved
     */
    boolean isApproved();

    /**
     * @return Whether this action has been rejected
     */
    boolean isRejected();

    /**
     * @return Signature type, if required
     */
    SignatureType getSignatureType();
}
