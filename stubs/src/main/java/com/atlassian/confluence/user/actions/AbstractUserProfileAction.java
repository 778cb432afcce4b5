// Stand-in for the base of Confluence's actions of a user's profile pages: the user whose profile it is, here the
// signed-in user.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
    protected WikiStyleRenderer wikiStyleRenderer;

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public ConfluenceUser getUser() {
        return getAuthenticatedUser();
    }
}
