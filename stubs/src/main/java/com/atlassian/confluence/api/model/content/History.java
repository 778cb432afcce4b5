// Stand-in for Confluence's REST API content history: who created the content and when, and its last update.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.Reference;

import java.time.OffsetDateTime;

public class History {
    private final Person createdBy;
    private final OffsetDateTime createdAt;
    private final Reference<Version> lastUpdatedRef;

    private History(HistoryBuilder builder) {
        this.createdBy = builder.createdBy;
        this.createdAt = builder.createdAt;
        this.lastUpdatedRef = Reference.to(builder.lastUpdated);
    }

    public static HistoryBuilder builder() {
        return new HistoryBuilder();
    }

    public Person getCreatedBy() {
        return createdBy;
    }

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * The Confluence 8 form of the date, an org.joda.time.DateTime. The stand-ins compile without Joda-Time, so the
     * value is built by name from the class loader at hand (null when Joda-Time is absent there).
     */
    public Object getCreatedDate() {
        return toJodaDateTime(createdAt);
    }

    /** an org.joda.time.DateTime of the same instant, or null (no date, or no Joda-Time) */
    public static Object toJodaDateTime(OffsetDateTime date) {
        if (date == null) {
            return null;
        }
        try {
            return Class.forName("org.joda.time.DateTime", true, History.class.getClassLoader())
                    .getConstructor(long.class).newInstance(date.toInstant().toEpochMilli());
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    public Reference<Version> getLastUpdatedRef() {
        return lastUpdatedRef;
    }

    public static class HistoryBuilder {
        private Person createdBy;
        private OffsetDateTime createdAt;
        private Version lastUpdated;

        public HistoryBuilder createdBy(Person createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public HistoryBuilder createdAt(OffsetDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public HistoryBuilder lastUpdated(Version lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        public History build() {
            return new History(this);
        }
    }
}
