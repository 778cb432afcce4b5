// Stand-in for Confluence's event: a page was saved as a new version; the original is the version before.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;

public class PageUpdateEvent extends PageEvent {
    private final AbstractPage originalPage;
    private final PageUpdateTrigger updateTrigger;

    public PageUpdateEvent(Object source, Page page, AbstractPage originalPage, boolean suppressNotifications,
            PageUpdateTrigger updateTrigger) {
        super(source, page, suppressNotifications);
        this.originalPage = originalPage;
        this.updateTrigger = updateTrigger;
    }

    public AbstractPage getOriginalPage() {
        return originalPage;
    }

    public PageUpdateTrigger getUpdateTrigger() {
        return updateTrigger;
    }
}
