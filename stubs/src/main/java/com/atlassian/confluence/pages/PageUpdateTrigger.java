// Stand-in for Confluence's reason of a page update.
package com.atlassian.confluence.pages;

public enum PageUpdateTrigger {
    EDIT_PAGE,
    UNKNOWN
}
