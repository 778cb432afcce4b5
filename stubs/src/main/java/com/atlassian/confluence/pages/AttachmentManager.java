// Stand-in for Confluence's attachment manager: the attachments of a page or blog post, latest version of each.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public interface AttachmentManager {
    /** the latest version of each attachment of the content; a new list the caller may change */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);
}
