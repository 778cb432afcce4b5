/*
 * Exposes a list of assignments; the wildcard lets subtypes narrow the element type, as
 * ApprovalAction does with AssignedApprover.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface Assignable
{
    List<? extends Assignment> getAssignments();
}
