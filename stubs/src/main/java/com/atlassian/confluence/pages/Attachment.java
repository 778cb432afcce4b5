// Stand-in for Confluence's attachment: a file attached to a page or blog post, with its versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    @Override
    public String getType() {
        return "attachment";
    }

    private ContentEntityObject container;
    private long fileSize;
    private String mediaType;

    public Attachment() {
    }

    public Attachment(String fileName, String mediaType, long fileSize, String comment) {
        setFileName(fileName);
        this.mediaType = mediaType;
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        setTitle(fileName);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /** the path, below the base URL, the file of this version downloads from */
    public String getDownloadPath() {
        String name = java.net.URLEncoder.encode(String.valueOf(getFileName()), java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + name + "?version=" + getVersion();
    }

    /** a copy of this attachment as it is now */
    public Attachment copy() {
        return (Attachment) clone();
    }

    /** the file name, which is the attachment's title */
    public String getFileName() {
        return getTitle();
    }

    /** the page or blog post the file is attached to */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }
}
