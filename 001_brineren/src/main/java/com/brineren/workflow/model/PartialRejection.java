/*
 * Marker subtype of Rejection with no added members, distinguished only by type.
 */
package com.brineren.workflow.model;

public interface PartialRejection extends Rejection
{
}
