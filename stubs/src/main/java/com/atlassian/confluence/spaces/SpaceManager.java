// Stand-in for Confluence's space manager.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String key);

    /** the space with this id, or null */
    Space getSpace(long id);

    List<Space> getAllSpaces();

    /** the keys of the spaces of the status */
    List<String> getAllSpaceKeys(SpaceStatus status);

    /** the number of current pages of the space */
    int findPageTotal(Space space);

    /** the user's personal space (key "~name") */
    Space getPersonalSpace(com.atlassian.confluence.user.ConfluenceUser user);
}
