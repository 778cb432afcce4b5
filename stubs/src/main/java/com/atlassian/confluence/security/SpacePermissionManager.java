// Stand-in for Confluence's space permission manager: does a user hold a space permission (by name, e.g.
// "VIEWSPACE", "EDITSPACE", "SETSPACEPERMISSIONS") in a space, directly or through a group.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public interface SpacePermissionManager {
    boolean hasPermission(String permissionType, Space space, User user);
}
