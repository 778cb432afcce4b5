// Stand-in for Confluence's REST API space model: a space's key and name.
package com.atlassian.confluence.api.model.content;

/**
 * Holds only a key and a name; unlike Confluence's space model it has no id, type, description or
 * home page.
 */
public class Space {
    private final String key;
    private final String name;

    private Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public static SpaceBuilder builder() {
        return new SpaceBuilder();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public static class SpaceBuilder {
        private String key;
        private String name;

        public SpaceBuilder key(String key) {
            this.key = key;
            return this;
        }

        public SpaceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public Space build() {
            return new Space(key, name);
        }
    }
}
