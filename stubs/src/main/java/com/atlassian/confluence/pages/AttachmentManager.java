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

    /**
     * Stores the file's data and attaches it to its container: as a new attachment, or, when the container has
     * one of that file name, as its next version (previousVersion: the attachment as it was before).
     */
    void saveAttachment(Attachment attachment, Attachment previousVersion, java.io.InputStream data) throws java.io.IOException;
}
