// Stand-in for Confluence's content entity: id, title, wiki-markup body, versions, creator and modifier, labels.
// A historical version is a copy with its own id whose original version is the current content.
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject extends com.atlassian.core.bean.EntityObject implements Cloneable {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private ContentEntityObject originalVersion;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate;
    private Date lastModificationDate;
    private List<Label> labels = new ArrayList<>();

    /** "page" or "blogpost" */
    public abstract String getType();

    public long getId() {
        return id;
    }

    /** the content's address below the site's base URL: its view */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    /** the id as the REST API names content */
    public com.atlassian.confluence.api.model.content.id.ContentId getContentId() {
        return com.atlassian.confluence.api.model.content.id.ContentId.of(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    /** the body in the host's storage format */
    public BodyContent getBodyContent() {
        return new BodyContent(bodyAsString, BodyType.XHTML);
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyAsString = bodyContent == null ? "" : bodyContent.getBody();
    }

    /** true for published content that is not deleted ("current" status) */
    public boolean isCurrent() {
        return "current".equals(contentStatus);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    public ContentEntityObject getLatestVersion() {
        return originalVersion == null ? this : originalVersion;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    /** the live list of this content's labels, kept by the label manager */
    public List<Label> getLabels() {
        return labels;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    /** this content's own "View"/"Edit" restrictions by type, kept by the content permission manager */
    private final java.util.Map<String, com.atlassian.confluence.security.ContentPermissionSet> contentPermissionSets =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** this content's own restrictions of that type ("View" or "Edit"), or null when it has none */
    public com.atlassian.confluence.security.ContentPermissionSet getContentPermissionSet(String type) {
        return contentPermissionSets.get(type);
    }

    /** this content's own restrictions of that type, created empty when missing */
    public com.atlassian.confluence.security.ContentPermissionSet getOrCreateContentPermissionSet(String type) {
        return contentPermissionSets.computeIfAbsent(type, t -> new com.atlassian.confluence.security.ContentPermissionSet(t, this));
    }

    private String contentStatus = "current";

    /** "current" for published content, "draft" for an unpublished draft */
    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    private com.atlassian.confluence.content.ContentProperties properties = new com.atlassian.confluence.content.ContentProperties();

    /** the content's own typed properties */
    public com.atlassian.confluence.content.ContentProperties getProperties() {
        return properties;
    }

    /** the id of the current content this is a historical version of, or null for current content */
    public Long getOriginalVersionId() {
        return originalVersion == null ? null : originalVersion.getId();
    }

    private List<com.atlassian.confluence.pages.Attachment> attachments = new ArrayList<>();

    /** the latest versions of the content's attachments, kept by the attachment manager */
    public List<com.atlassian.confluence.pages.Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<com.atlassian.confluence.pages.Attachment> attachments) {
        this.attachments = attachments == null ? new ArrayList<>() : attachments;
    }

    /** adds the attachment to the content's attachments, unless it is among them already */
    public void addAttachment(com.atlassian.confluence.pages.Attachment attachment) {
        if (attachments.stream().noneMatch(attached -> attached == attachment)) {
            attachments.add(attachment);
        }
        attachment.setContainer(this);
    }

    private List<com.atlassian.confluence.pages.Comment> comments = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** the content's comments, oldest first, kept by the comment manager */
    public List<com.atlassian.confluence.pages.Comment> getComments() {
        return comments;
    }

    @Override
    public Object clone() {
        try {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            copy.labels = new ArrayList<>(labels);
            copy.attachments = new ArrayList<>(attachments);
            copy.comments = new java.util.concurrent.CopyOnWriteArrayList<>(comments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getType() + " " + id + " '" + title + "' v." + version;
    }
}
