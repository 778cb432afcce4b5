/*
 * Marker subtype of Approval with no added members, distinguished only by type.
 */
package com.brineren.workflow.model;

public interface PartialApproval extends Approval
{
}
