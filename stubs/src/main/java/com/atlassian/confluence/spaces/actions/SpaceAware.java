// Stand-in for Confluence's mark of an action that works on a space: the host sets the space named by the request's
// "key" (or "spaceKey") parameter, refuses the action without one when a space is required and, when asked, checks
// that the user may view it.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
    Space getSpace();

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
