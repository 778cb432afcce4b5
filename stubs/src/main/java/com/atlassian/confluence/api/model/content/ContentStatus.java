// Stand-in for Confluence's content status: the status value a piece of content carries.
package com.atlassian.confluence.api.model.content;

public final class ContentStatus {
    public static final ContentStatus CURRENT = new ContentStatus("current");
    public static final ContentStatus DRAFT = new ContentStatus("draft");
    public static final ContentStatus TRASHED = new ContentStatus("trashed");

    private final String value;

    private ContentStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
