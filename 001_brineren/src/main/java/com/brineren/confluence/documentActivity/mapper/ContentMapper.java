/*
 * Resolves a given version of a page or blog post through PageManager, and falls back to an
 * unsaved placeholder object when that version cannot be loaded.
 */
package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentMapper {
    private static final Logger log = LoggerFactory.getLogger(ContentMapper.class);

    private final PageManager pageManager;

    public ContentMapper(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Returns the stored version when PageManager finds it. Otherwise it builds a new object of
     * the same kind as originalContent, carrying the requested version number along with the
     * original's space, attachments and id. For example, asking for version 3 of page 100 after
     * that version was deleted yields a Page with id 100 and version 3. The placeholder is never
     * saved.
     */
    public AbstractPage buildContent(AbstractPage originalContent, Integer version) {
        ContentEntityObject content = pageManager.getOtherVersion(originalContent, version);
        if (content == null) {
            AbstractPage fakeContent = null;

            if(originalContent instanceof Page) {
                fakeContent = new Page();
            } else if(originalContent instanceof BlogPost) {
                fakeContent = new BlogPost();
            }

            fakeContent.setSpace(originalContent.getSpace());
            fakeContent.setVersion(version);
            fakeContent.setAttachments(originalContent.getAttachments());
            fakeContent.setId(originalContent.getId());
            content = fakeContent;
            log.error("Version with number " + version + " for page with " + originalContent.getId() + " could not be " +
                    "found as it might have probably been deleted. We will proceed to generate and store the entry " +
                    "still pointing to the missing version");
        }
        return (AbstractPage) content;
    }
}
