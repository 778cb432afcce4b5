// Stand-in for Confluence's content entity manager: content of any kind by id, and the other versions of a content.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    /** the content with this id (a current or a historical version), or null */
    ContentEntityObject getById(long id);

    /** the version of that number of the content, or null when there is none */
    ContentEntityObject getOtherVersion(ContentEntityObject content, int version);
}
