// Stand-in for Confluence's REST API version of a content or content property: its number, counted from 1.
package com.atlassian.confluence.api.model.content;

/**
 * Holds a number, an author and a time; unlike Confluence's version it has no message and no
 * minor-edit flag.
 */
public class Version {
    private final int number;
    private com.atlassian.confluence.api.model.people.Person by;
    private java.time.OffsetDateTime when;

    private Version(int number) {
        this.number = number;
    }

    public static VersionBuilder builder() {
        return new VersionBuilder();
    }

    public int getNumber() {
        return number;
    }

    /** who made the version */
    public com.atlassian.confluence.api.model.people.Person getBy() {
        return by;
    }

    public java.time.OffsetDateTime getWhen() {
        return when;
    }

    @Override
    public String toString() {
        return "Version{" + number + "}";
    }

    public static class VersionBuilder {
        private int number = 1;
        private com.atlassian.confluence.api.model.people.Person by;
        private java.time.OffsetDateTime when;

        public VersionBuilder by(com.atlassian.confluence.api.model.people.Person by) {
            this.by = by;
            return this;
        }

        public VersionBuilder when(java.time.OffsetDateTime when) {
            this.when = when;
            return this;
        }

        public VersionBuilder number(int number) {
            this.number = number;
            return this;
        }

        public Version build() {
            Version version = new Version(number);
            version.by = by;
            version.when = when;
            return version;
        }
    }
}
