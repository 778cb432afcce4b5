/*
 * Checks that a named user and each listed group exist, then builds an Assignment stamped with the
 * current user and time. A missing user or group raises WorkflowUserException with a message key
 * and the offending name.
 */
package com.brineren.confluence.assignment;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultAssignmentManager implements AssignmentManager {
	
	private final UserAccessor userAccessor;
	private final GroupManager groupManager;
	
	public DefaultAssignmentManager(@ComponentImport UserAccessor userAccessor,@ComponentImport GroupManager groupManager) {
		this.userAccessor = userAccessor;
		this.groupManager = groupManager;
	}

	@Override
	public Assignment createAssignment(String assignee, String groupsList, Date dueDate, String comment) throws WorkflowException {
		// Set when a valid user or at least one valid group is found. It only matters when a group
		// list is given.
		boolean assigned = false;
		if(StringUtils.isNotBlank(assignee)) {
			if (userAccessor.getUserByName(assignee) == null) {
				throw new WorkflowUserException("brineren.awp.tasks.error.user-name", assignee);
			}
			else {
				assigned = true;	
			}
		}
		
		if (StringUtils.isNotBlank(groupsList)) {
			for(String group : MiscUtils.splitAndTrim(groupsList)) {
				try {
					// A null group and any exception from the lookup are both reported the same
					// way, as an unknown group name.
					if(groupManager.getGroup(group)==null) {
						throw new Exception();
					}
				}catch (Exception e) {
					throw new WorkflowUserException("brineren.awp.tasks.error.group-name", group);
				}
				assigned = true;
			}
			
			// True only when the list split into no entries and no assignee was given. The
			// user-name error then carries the blank assignee.
			if(!assigned) {
				throw new WorkflowUserException("brineren.awp.tasks.error.user-name", assignee);
			}
		}
		
		// When both assignee and groups are blank, no check fails and an Assignment with neither
		// is still returned.
		Assignment assignment = new Assignment(AuthenticatedUserThreadLocal.getUsername(), new Date(),assignee, null, groupsList, dueDate);
		assignment.setComment(comment);
		return assignment;
	}	
}
