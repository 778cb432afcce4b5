// Stand-in for an audit log event: its type, changed values, affected objects and extra attributes.
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AuditEvent {
    private final AuditType type;
    private final List<ChangedValue> changedValues = new ArrayList<>();
    private final List<AuditResource> affectedObjects = new ArrayList<>();
    private final List<AuditAttribute> extraAttributes = new ArrayList<>();

    private AuditEvent(AuditType type) {
        this.type = type;
    }

    public static Builder builder(AuditType type) {
        return new Builder(new AuditEvent(type));
    }

    public AuditType getAuditType() {
        return type;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    public static class Builder {
        private final AuditEvent event;

        private Builder(AuditEvent event) {
            this.event = event;
        }

        public Builder changedValues(Collection<ChangedValue> changedValues) {
            event.changedValues.clear();
            event.changedValues.addAll(changedValues);
            return this;
        }

        public Builder affectedObjects(Collection<AuditResource> affectedObjects) {
            event.affectedObjects.clear();
            event.affectedObjects.addAll(affectedObjects);
            return this;
        }

        public Builder extraAttributes(Collection<AuditAttribute> extraAttributes) {
            event.extraAttributes.clear();
            event.extraAttributes.addAll(extraAttributes);
            return this;
        }

        /**
         * Returns the event this builder has been filling, so builder calls made after build still
         * change that event; the library's build makes a new event.
         */
        public AuditEvent build() {
            return event;
        }
    }
}
