// Stand-in for Confluence's REST API CQL autocomplete answer: suggestions offered before anything is typed and
// results matching what was typed.
package com.atlassian.confluence.api.model.search.autocomplete;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteResult {
    private final List<AutocompleteResultItem> suggestedResults;
    private final List<AutocompleteResultItem> searchResults;

    private AutocompleteResult(Builder builder) {
        this.suggestedResults = builder.suggestedResults;
        this.searchResults = builder.searchResults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<AutocompleteResultItem> getSuggestedResults() {
        return suggestedResults;
    }

    public List<AutocompleteResultItem> getSearchResults() {
        return searchResults;
    }

    public static class Builder {
        private List<AutocompleteResultItem> suggestedResults = new ArrayList<>();
        private List<AutocompleteResultItem> searchResults = new ArrayList<>();

        public Builder suggestedResults(List<AutocompleteResultItem> suggestedResults) {
            this.suggestedResults = new ArrayList<>(suggestedResults);
            return this;
        }

        public Builder searchResults(List<AutocompleteResultItem> searchResults) {
            this.searchResults = new ArrayList<>(searchResults);
            return this;
        }

        public AutocompleteResult build() {
            return new AutocompleteResult(this);
        }
    }
}
