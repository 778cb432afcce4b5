// Stand-in for Confluence's page manager: pages and blog posts by id, title and space, and their versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface PageManager {
    ContentEntityObject getById(long id);

    AbstractPage getAbstractPage(long id);

    Page getPage(long id);

    Page getPage(String spaceKey, String title);

    List<Page> getPages(Space space, boolean currentOnly);

    List<BlogPost> getBlogPosts(Space space, boolean currentOnly);

    AbstractPage getPageByVersion(AbstractPage page, int version);

    ContentEntityObject getOtherVersion(ContentEntityObject content, int version);

    /** the versions of the content, newest first */
    List<com.atlassian.confluence.core.VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content);

    /** saves the content as it is, without a new version */
    void saveContentEntity(ContentEntityObject content, com.atlassian.confluence.core.SaveContext saveContext);
}
