// Stand-in for Confluence's permission manager: answers from the space permissions and the page restrictions
// over the host's users and groups. Confluence administrators are the members of confluence-administrators.
// Anonymous users (null) have no permission.
//   page/blog post: VIEW = VIEWSPACE and every view restriction (own and ancestors') lets the user in;
//                   EDIT = VIEW and EDITSPACE (EDITBLOG for a blog post) and the page's edit restrictions;
//                   REMOVE = VIEW and REMOVEPAGE; SET_PERMISSIONS = EDIT and SETPAGEPERMISSIONS;
//                   EXPORT = VIEW and EXPORTSPACE; ADMINISTER = SETSPACEPERMISSIONS in its space
//   space:          VIEW = VIEWSPACE, EDIT = EDITSPACE, EXPORT = EXPORTSPACE, REMOVE = REMOVEPAGE,
//                   ADMINISTER and SET_PERMISSIONS = SETSPACEPERMISSIONS
//   application:    ADMINISTER = Confluence administrator; VIEW = any signed-in user
//   people directory: VIEW = any signed-in user
package hoststub.security;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Unlike Confluence, where a space can grant anonymous access, every check with a null user fails
 * in this stub; space administrators also get no extra access to restricted pages beyond the rules
 * listed above.
 */
public class HostPermissionManager implements PermissionManager {
    private static final Logger log = LoggerFactory.getLogger(HostPermissionManager.class);
    private static final ThreadLocal<Boolean> EXEMPT = ThreadLocal.withInitial(() -> false);

    private final UserAccessor userAccessor;
    private final SpacePermissionManager spacePermissionManager;
    private final ContentPermissionManager contentPermissionManager;

    public HostPermissionManager(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager,
                                 ContentPermissionManager contentPermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
        this.contentPermissionManager = contentPermissionManager;
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (EXEMPT.get()) {
            return true;
        }
        if (user == null || permission == null || target == null) {
            return false;
        }
        if (target == TARGET_APPLICATION) {
            // Application VIEW is granted to every signed-in user without the global "can use"
            // permission that Confluence checks.
            return permission == Permission.ADMINISTER ? isConfluenceAdministrator(user) : permission == Permission.VIEW;
        }
        if (target == TARGET_PEOPLE_DIRECTORY) {
            return permission == Permission.VIEW;
        }
        if (target instanceof Space) {
            return hasSpacePermission(user, permission, (Space) target);
        }
        if (target instanceof AbstractPage) {
            return hasContentPermission(user, permission, (AbstractPage) ((AbstractPage) target).getLatestVersion());
        }
        log.debug("no permission rule for target {}", target);
        return false;
    }

    private boolean hasSpacePermission(User user, Permission permission, Space space) {
        if (permission == Permission.VIEW) {
            return spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, user);
        } else if (permission == Permission.EDIT) {
            return spacePermissionManager.hasPermission(SpacePermission.EDITSPACE_PERMISSION, space, user);
        } else if (permission == Permission.EXPORT) {
            return spacePermissionManager.hasPermission(SpacePermission.EXPORT_SPACE_PERMISSION, space, user);
        } else if (permission == Permission.REMOVE) {
            return spacePermissionManager.hasPermission(SpacePermission.REMOVE_PAGE_PERMISSION, space, user);
        }
        return spacePermissionManager.hasPermission(SpacePermission.SET_SPACE_PERMISSIONS, space, user);
    }

    private boolean hasContentPermission(User user, Permission permission, AbstractPage page) {
        Space space = page.getSpace();
        if (permission == Permission.ADMINISTER) {
            return spacePermissionManager.hasPermission(SpacePermission.SET_SPACE_PERMISSIONS, space, user);
        }
        boolean canView = spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, user)
                && passes(user, contentPermissionManager.getContentPermissionSets(page, ContentPermission.VIEW_PERMISSION));
        if (!canView || permission == Permission.VIEW) {
            return canView;
        }
        if (permission == Permission.REMOVE) {
            return spacePermissionManager.hasPermission(SpacePermission.REMOVE_PAGE_PERMISSION, space, user);
        }
        if (permission == Permission.EXPORT) {
            return spacePermissionManager.hasPermission(SpacePermission.EXPORT_SPACE_PERMISSION, space, user);
        }
        String editPermission = page instanceof BlogPost ? SpacePermission.EDITBLOG_PERMISSION : SpacePermission.EDITSPACE_PERMISSION;
        boolean canEdit = spacePermissionManager.hasPermission(editPermission, space, user)
                && passes(user, contentPermissionManager.getContentPermissionSets(page, ContentPermission.EDIT_PERMISSION));
        if (permission == Permission.SET_PERMISSIONS) {
            return canEdit && spacePermissionManager.hasPermission(SpacePermission.SET_PAGE_PERMISSIONS_PERMISSION, space, user);
        }
        return canEdit;
    }

    /** every set must name the user or one of the user's groups; no sets means no restriction */
    private boolean passes(User user, List<ContentPermissionSet> sets) {
        for (ContentPermissionSet set : sets) {
            boolean listed = false;
            for (ContentPermission permission : set.getAllExcept(List.of())) {
                if (permission.isUserPermission() && permission.getUserSubject().getName().equals(user.getName())
                        || permission.isGroupPermission() && userAccessor.hasMembership(permission.getGroupName(), user.getName())) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return user != null && userAccessor.hasMembership(HostSpacePermissionManager.ADMINISTRATORS_GROUP, user.getName());
    }

    @Override
    public void withExemption(Runnable runnable) {
        boolean before = EXEMPT.get();
        EXEMPT.set(true);
        try {
            runnable.run();
        } finally {
            EXEMPT.set(before);
        }
    }
}
