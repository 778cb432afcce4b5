// Stand-in for Confluence's space permissions: per space, which users and groups hold which space permission.
// A new space starts with the defaults below; tests and the seed may grant or revoke more.
//   confluence-users:          VIEWSPACE, EDITSPACE, EDITBLOG, COMMENT, REMOVEPAGE, EXPORTSPACE
//   confluence-administrators: all of those plus SETPAGEPERMISSIONS and SETSPACEPERMISSIONS (space admin)
// A personal space (key "~name") gives its owner every permission.
package hoststub.security;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostSpacePermissionManager implements SpacePermissionManager {
    public static final String USERS_GROUP = "confluence-users";
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";

    static final List<String> CONTRIBUTOR_PERMISSIONS = List.of(SpacePermission.VIEWSPACE_PERMISSION,
            SpacePermission.EDITSPACE_PERMISSION, SpacePermission.EDITBLOG_PERMISSION, SpacePermission.COMMENT_PERMISSION,
            SpacePermission.REMOVE_PAGE_PERMISSION, SpacePermission.EXPORT_SPACE_PERMISSION);
    static final List<String> ADMIN_PERMISSIONS = List.of(SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION,
            SpacePermission.SET_SPACE_PERMISSIONS);

    private final UserAccessor userAccessor;
    /** space key -> permission -> subjects ("user:NAME" or "group:NAME") */
    private final Map<String, Map<String, Set<String>>> grants = new ConcurrentHashMap<>();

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
        Set<String> subjects = permissionsOf(space.getKey()).get(permissionType);
        if (subjects == null) {
            return false;
        }
        if (subjects.contains("user:" + user.getName())) {
            return true;
        }
        for (String subject : subjects) {
            if (subject.startsWith("group:") && userAccessor.hasMembership(subject.substring(6), user.getName())) {
                return true;
            }
        }
        return false;
    }

    public void grantToUser(String spaceKey, String permissionType, String userName) {
        subjectsOf(spaceKey, permissionType).add("user:" + userName);
    }

    public void grantToGroup(String spaceKey, String permissionType, String groupName) {
        subjectsOf(spaceKey, permissionType).add("group:" + groupName);
    }

    public void revokeFromUser(String spaceKey, String permissionType, String userName) {
        subjectsOf(spaceKey, permissionType).remove("user:" + userName);
    }

    public void revokeFromGroup(String spaceKey, String permissionType, String groupName) {
        subjectsOf(spaceKey, permissionType).remove("group:" + groupName);
    }

    private Set<String> subjectsOf(String spaceKey, String permissionType) {
        return permissionsOf(spaceKey).computeIfAbsent(permissionType, p -> ConcurrentHashMap.newKeySet());
    }

    private Map<String, Set<String>> permissionsOf(String spaceKey) {
        return grants.computeIfAbsent(spaceKey, key -> {
            Map<String, Set<String>> defaults = new ConcurrentHashMap<>();
            for (String permission : CONTRIBUTOR_PERMISSIONS) {
                Set<String> subjects = ConcurrentHashMap.newKeySet();
                subjects.add("group:" + USERS_GROUP);
                subjects.add("group:" + ADMINISTRATORS_GROUP);
                defaults.put(permission, subjects);
            }
            for (String permission : ADMIN_PERMISSIONS) {
                Set<String> subjects = ConcurrentHashMap.newKeySet();
                subjects.add("group:" + ADMINISTRATORS_GROUP);
                defaults.put(permission, subjects);
            }
            return defaults;
        });
    }
}
