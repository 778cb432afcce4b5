// Stand-in for an object an audit event affects (a space, a page ...): its name, type, address and id.
package com.atlassian.audit.entity;

public class AuditResource {
    private final String name;
    private final String type;
    private String uri;
    private String id;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(new AuditResource(name, type));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private final AuditResource resource;

        private Builder(AuditResource resource) {
            this.resource = resource;
        }

        public Builder uri(String uri) {
            resource.uri = uri;
            return this;
        }

        public Builder id(String id) {
            resource.id = id;
            return this;
        }

        /**
         * Returns the very resource that uri and id fill, so later calls still change it; the
         * library builds a new one.
         */
        public AuditResource build() {
            return resource;
        }
    }
}
