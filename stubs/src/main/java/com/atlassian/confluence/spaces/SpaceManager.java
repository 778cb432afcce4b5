// Stand-in for Confluence's space manager.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String key);

    List<Space> getAllSpaces();
}
