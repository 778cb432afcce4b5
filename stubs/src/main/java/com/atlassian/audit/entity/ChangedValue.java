// Stand-in for an audit event's changed value: a key (i18n key), the value before (null when added) and after.
package com.atlassian.audit.entity;

public class ChangedValue {
    private final String key;
    private String from;
    private String to;

    private ChangedValue(String key) {
        this.key = key;
    }

    public static Builder fromI18nKeys(String key) {
        return new Builder(new ChangedValue(key));
    }

    public String getKey() {
        return key;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private final ChangedValue value;

        private Builder(ChangedValue value) {
            this.value = value;
        }

        public Builder from(String from) {
            value.from = from;
            return this;
        }

        public Builder to(String to) {
            value.to = to;
            return this;
        }

        /**
         * Returns the very value that from and to fill, so later calls still change it; the
         * library builds anew.
         */
        public ChangedValue build() {
            return value;
        }
    }
}
