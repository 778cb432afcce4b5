// Stand-in for Confluence's REST API content id: the id of a page, blog post or other content as a value.
package com.atlassian.confluence.api.model.content.id;

public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
