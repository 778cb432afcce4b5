// Stand-in for Confluence's REST API CQL autocomplete suggestion: the text shown and the value (id) it stands for.
package com.atlassian.confluence.api.model.search.autocomplete;

public class AutocompleteResultItem {
    private final String text;
    private final String id;

    private AutocompleteResultItem(Builder builder) {
        this.text = builder.text;
        this.id = builder.id;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private String text;
        private String id;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public AutocompleteResultItem build() {
            return new AutocompleteResultItem(this);
        }
    }
}
