package com.brineren.workflow.model;

/**
 * Unlike Approval, it has no isApproved flag; the type itself marks a rejection.
 */
public interface Rejection extends Completion
{
    /**
     * @return Action name
     */
    String getName();
    /**
     * @return Signature type chosen when rejecting, if any
     */
    SignatureType getSignatureType();
}
