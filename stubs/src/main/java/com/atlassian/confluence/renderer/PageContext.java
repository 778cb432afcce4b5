// Stand-in for Confluence's render context of a piece of content (or of a space).
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity;
    private final String spaceKey;

    public PageContext() {
        this((String) null);
    }

    public PageContext(String spaceKey) {
        this.entity = null;
        this.spaceKey = spaceKey;
    }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
        this.spaceKey = entity instanceof AbstractPage ? ((AbstractPage) entity).getSpaceKey() : null;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
