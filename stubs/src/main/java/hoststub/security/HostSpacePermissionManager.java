// Stand-in for Confluence's space permissions: which groups hold which space permission, the same in every space.
//   confluence-users:          VIEWSPACE, EDITSPACE, EDITBLOG, COMMENT, REMOVEPAGE, EXPORTSPACE
//   confluence-administrators: all of those plus SETPAGEPERMISSIONS and SETSPACEPERMISSIONS (space admin)
// A personal space (key "~name") gives its owner every permission.
package hoststub.security;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostSpacePermissionManager implements SpacePermissionManager {
    public static final String USERS_GROUP = "confluence-users";
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";

    static final List<String> CONTRIBUTOR_PERMISSIONS = List.of(SpacePermission.VIEWSPACE_PERMISSION,
            SpacePermission.EDITSPACE_PERMISSION, SpacePermission.EDITBLOG_PERMISSION, SpacePermission.COMMENT_PERMISSION,
            SpacePermission.REMOVE_PAGE_PERMISSION, SpacePermission.EXPORT_SPACE_PERMISSION);
    static final List<String> ADMIN_PERMISSIONS = List.of(SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION,
            SpacePermission.SET_SPACE_PERMISSIONS);

    /** permission -> the groups that hold it */
    private static final Map<String, List<String>> GROUPS = groups();

    private final UserAccessor userAccessor;

    public HostSpacePermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean hasPermission(String permissionType, Space space, User user) {
        if (space == null || permissionType == null || user == null) {
            return false;
        }
        if (space.getKey() != null && space.getKey().equals("~" + user.getName())) {
            return true;
        }
        for (String group : GROUPS.getOrDefault(permissionType, List.of())) {
            if (userAccessor.hasMembership(group, user.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, List<String>> groups() {
        Map<String, List<String>> groups = new HashMap<>();
        CONTRIBUTOR_PERMISSIONS.forEach(permission -> groups.put(permission, List.of(USERS_GROUP, ADMINISTRATORS_GROUP)));
        ADMIN_PERMISSIONS.forEach(permission -> groups.put(permission, List.of(ADMINISTRATORS_GROUP)));
        return Map.copyOf(groups);
    }
}
