// Stand-in for Confluence's event: a page was moved, here to another space; the old space is where it was.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

public class PageMoveEvent extends PageEvent {
    private final Space oldSpace;

    public PageMoveEvent(Object source, Page page, Space oldSpace) {
        super(source, page);
        this.oldSpace = oldSpace;
    }

    public Space getOldSpace() {
        return oldSpace;
    }
}
