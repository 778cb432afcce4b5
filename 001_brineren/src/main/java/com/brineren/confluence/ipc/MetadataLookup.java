/*
 * Wraps a page as a context whose next key is read as a metadata name.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;

class MetadataLookup {

    AbstractPage page;

    public MetadataLookup(AbstractPage page) {
        this.page = page;
    }
}
