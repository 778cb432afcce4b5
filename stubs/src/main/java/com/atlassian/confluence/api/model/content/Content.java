// Stand-in for Confluence's REST API content model: a page or blog post as the API services hand it out (id, title,
// and the expanded metadata, e.g. "properties": the JSON content properties by key).
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only id, title, type, space, history and metadata are kept in this stub; Confluence's Content
 * also carries fields such as body, version and status, which are absent here.
 */
public class Content {
    private final ContentId id;
    private final String title;
    private final Map<String, Object> metadata;
    private final ContentType type;
    private final Space space;
    private final History history;

    private Content(ContentBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.type = builder.type;
        this.space = builder.space;
        this.history = builder.history;
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    public static ContentBuilder builder() {
        return new ContentBuilder();
    }

    public ContentId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public ContentType getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public History getHistory() {
        return history;
    }

    @Override
    public String toString() {
        return "Content{id=" + id + ", title=" + title + "}";
    }

    public static class ContentBuilder {
        private ContentId id;
        private String title;
        private final Map<String, Object> metadata = new HashMap<>();
        private ContentType type;
        private Space space;
        private History history;

        public ContentBuilder type(ContentType type) {
            this.type = type;
            return this;
        }

        public ContentBuilder space(Space space) {
            this.space = space;
            return this;
        }

        public ContentBuilder history(History history) {
            this.history = history;
            return this;
        }

        public ContentBuilder id(ContentId id) {
            this.id = id;
            return this;
        }

        public ContentBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ContentBuilder metadata(Map<String, ?> metadata) {
            this.metadata.clear();
            if (metadata != null) {
                this.metadata.putAll(metadata);
            }
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
