// Stand-in for the base of Confluence's actions on a space: the space the host resolved for the action.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractSpaceAction extends ConfluenceActionSupport {
    protected Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
