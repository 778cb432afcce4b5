// Stand-in for the base of Confluence's actions on a space: the space the host resolved for the action, its key, and
// the space manager, user accessor and space permission manager (set by the host through their setters).
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;

public abstract class AbstractSpaceAction extends ConfluenceActionSupport {
    protected Space space;
    protected SpaceManager spaceManager;
    protected UserAccessor userAccessor;
    protected com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager;

    /** the key of the action's space, or null without one */
    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setSpacePermissionManager(com.atlassian.confluence.security.SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
