/*
 * Contract for building an Assignment from an assignee, a group list, a due date and a comment. It
 * may throw WorkflowException.
 */
package com.brineren.confluence.assignment;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Date;

public interface AssignmentManager {
	
	Assignment createAssignment(String userName,String groupsNames,Date dueDate,String comment) throws WorkflowException;

}
