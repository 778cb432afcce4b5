/*
 * Checks statistics request parameters for the current user. validateSpaces enforces admin rights
 * and throws WorkflowException when they are missing, or IllegalArgumentException for an unknown
 * key. The other methods reject empty or inconsistent values with IllegalArgumentException. The
 * caller chooses which checks to run.
 */
package com.brineren.confluence.documentActivity.statistics.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultUsageStatsValidator implements UsageStatsValidator {

  private final PermissionManager permissionManager;
  private final SpaceManager spaceManager;
  private final UserAccessor userAccessor;

  public DefaultUsageStatsValidator(
    @ComponentImport PermissionManager permissionManager,
    @ComponentImport SpaceManager spaceManager,
    @ComponentImport UserAccessor userAccessor
  ) {
    this.permissionManager = permissionManager;
    this.spaceManager = spaceManager;
    this.userAccessor = userAccessor;
  }


  @Override
  public List<Space> validateSpaces(List<String> spaceKeys) throws WorkflowException {
    List<Space> spaces = new ArrayList<>();

    ConfluenceUser user = AuthenticatedUserThreadLocal.get();

    // The user comes from the request thread; with no authenticated user every call fails, even
    // one with an empty key list.
    if (user == null) {
      throw new WorkflowException("Forbidden: No user has been specified. Cannot perform validation.");
    }

    if ((spaceKeys == null || spaceKeys.isEmpty())) {

      // if we don't have specified spaces, a 'global admin' permission is expected
      if (!permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
        throw new WorkflowException("Forbidden: " + user.getName() + " has no global admin permission. Cannot perform validation.");
      }

    } else {

      // process specified spaces
      for (String key : spaceKeys) {
        Space space = spaceManager.getSpace(key);

        // An unknown key counts as bad input, while missing rights are reported as
        // WorkflowException, so callers can give the two cases different statuses.
        if (space == null) {
          throw new IllegalArgumentException("Invalid space key " + key);
        }

        // space admin permission is required for every requested space
        if (!permissionManager.hasPermission(user, Permission.ADMINISTER, space)) {
          throw new WorkflowException("Forbidden: " + user.getName() + " has no admin permission over " + space.getName());
        }
        spaces.add(space);
      }
    }

    return spaces;
  }

  @Override
  public void validateDates(Long fromDate, Long toDate) throws IllegalArgumentException {

    if (fromDate == null || toDate == null) {
      return;
    }

    if (fromDate >= toDate) {
      throw new IllegalArgumentException("fromDate must be greater than toDate parameter.");
    }
  }

  @Override
  public void validateState(String state) throws IllegalArgumentException {

    // StringUtils.isEmpty rejects null and "" but accepts whitespace such as " ".
    if (StringUtils.isEmpty(state)) {
      throw new IllegalArgumentException("state parameter must be non empty.");
    }
  }

  @Override
  public void validateApprovalName(String approvalName) {
    if (StringUtils.isEmpty(approvalName)) {
      throw new IllegalArgumentException("approvalName parameter must be non empty.");
    }
  }

  @Override
  public void validateAssignee(String assignee) {

    if (StringUtils.isEmpty(assignee)) {
      throw new IllegalArgumentException("Assignee parameter must be non empty.");
    }

    // A non-empty name must also resolve to an existing user; an unknown name such as "nobody" is
    // rejected as bad input.
    ConfluenceUser assigneeUser = userAccessor.getUserByName(assignee);

    if (assigneeUser == null) {
      throw new IllegalArgumentException("Invalid username: " + assignee);
    }
  }
}
