package com.brineren.workflow.model;

/**
 * A completed approval step; its outcome text comes from Completion.getOutcome.
 */
public interface Approval extends Completion
{
    /**
     * @return Action name
     */
    String getName();

    /**
     * @return Whether this was an approval
     */
    boolean isApproved();

    /**
     * @return Signature type chosen when approving, if any
     */
    SignatureType getSignatureType();
}
