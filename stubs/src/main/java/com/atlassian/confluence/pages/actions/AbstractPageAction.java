// Stand-in for the base of Confluence's actions on a page or blog post: the host sets the content named by the
// request's "pageId" parameter (the action is not found without it); the user must be able to view it.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public abstract class AbstractPageAction extends AbstractSpaceAction implements PageAware {
    private AbstractPage page;
    protected com.atlassian.confluence.pages.PageManager pageManager;

    public void setPageManager(com.atlassian.confluence.pages.PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
        this.space = page == null ? null : page.getSpace();
    }

    @Override
    public boolean isPermitted() {
        return super.isPermitted() && permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, page);
    }
}
