// Stand-in for Confluence's space description: the content object of a space itself (it carries the space's
// content properties). Its id is the space's id, which is unique among space descriptions.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class SpaceDescription extends ContentEntityObject {
    private final Space space;

    public SpaceDescription(Space space) {
        this.space = space;
        setId(space.getId());
        setTitle(space.getName());
    }

    @Override
    public String getType() {
        return "spacedesc";
    }

    public Space getSpace() {
        return space;
    }
}
