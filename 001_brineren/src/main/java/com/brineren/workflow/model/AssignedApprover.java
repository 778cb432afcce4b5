/*
 * Joins Assignment with the approve and reject queries of ApprovableAction and declares nothing of
 * its own.
 */
package com.brineren.workflow.model;

public interface AssignedApprover extends Assignment, ApprovableAction
{
}
