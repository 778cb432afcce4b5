// Stand-in for Confluence's page or blog post: content that lives in a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPage extends ContentEntityObject {
    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    @Override
    public AbstractPage getLatestVersion() {
        return (AbstractPage) super.getLatestVersion();
    }

    /** the current page or blog post this is a historical version of, or null for current content */
    public AbstractPage getOriginalVersionPage() {
        return isLatestVersion() ? null : getLatestVersion();
    }

    /** true for content in the trash ("deleted" status) */
    public boolean isDeleted() {
        return "deleted".equals(getContentStatus());
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }
}
