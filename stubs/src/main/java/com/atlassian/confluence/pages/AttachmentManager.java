// Stand-in for Confluence's attachment manager: the attachments of a page or blog post, latest version of each.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public interface AttachmentManager {
    /** the latest version of each attachment of the content; a new list the caller may change */
    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    /** the latest version of the content's attachment of that file name, or null */
    Attachment getAttachment(ContentEntityObject content, String fileName);

    /** the latest version of the attachment of that id, or null */
    Attachment getAttachment(long id);
}
