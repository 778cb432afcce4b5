// Stand-in for Confluence's REST API content type: the type name of a content (page, blogpost, ...).
package com.atlassian.confluence.api.model.content;

public final class ContentType {
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");

    private final String type;

    private ContentType(String type) {
        this.type = type;
    }

    public static ContentType valueOf(String type) {
        // Only "page" and "blogpost" map to shared constants in this stub, and any other name gets
        // a new instance that is equal by name; Confluence also predefines other types, such as
        // comment and attachment.
        return BLOG_POST.type.equals(type) ? BLOG_POST : PAGE.type.equals(type) ? PAGE : new ContentType(type);
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && ((ContentType) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
