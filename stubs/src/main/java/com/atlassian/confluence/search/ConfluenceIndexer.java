// Stand-in for Confluence's search indexer: brings the index entry of content up to date.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void reIndex(ContentEntityObject content);
}
