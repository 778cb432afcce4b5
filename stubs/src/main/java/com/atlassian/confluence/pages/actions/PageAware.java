// Stand-in for Confluence's mark of an action that works on a page or blog post the host resolves for it.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);
}
