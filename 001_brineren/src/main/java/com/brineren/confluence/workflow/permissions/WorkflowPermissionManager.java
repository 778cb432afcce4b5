/*
 * Contract for workflow access decisions per page, space or user; each method returns a yes/no
 * answer, and the shown implementation answers false for a null page or space in the first three
 * checks.
 */
package com.brineren.confluence.workflow.permissions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface WorkflowPermissionManager {

    boolean canViewDrafts(final AbstractPage page, final ConfluenceUser user);

    boolean canViewWorkflows(final Space space, final ConfluenceUser user);

    boolean canAddSpaceWorkflows(final Space space, final ConfluenceUser user);

    boolean canAdministerSpace(final Space space, final ConfluenceUser user);

    boolean canAdministerConfluence(final ConfluenceUser user);

}
