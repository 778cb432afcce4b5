package com.brineren.confluence.documentActions.services.model.search;

import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * A user's document actions search: the CQL that finds the contents where the user has an action of the types asked
 * for, the content properties the actions are read from, and the paging and sorting of the actions.
 */
@Getter
public class SearchQuery {

    private static final String PROPERTIES_EXPANSION = "metadata.properties.";

    private final int start;
    private final int pageLimit;
    private final String sortingFields;
    private final String sortingOrder;
    private final Set<ActionTypes> types;
    private final String userKey;

    private SearchQuery(Builder builder) {
        this.start = builder.start;
        this.pageLimit = builder.pageLimit;
        this.sortingFields = builder.sortingFields;
        this.sortingOrder = builder.sortingOrder;
        this.types = builder.types;
        this.userKey = builder.userKey;
    }

    /**
     * For example: approvalAssignee = "key" OR taskAssignee = "key".
     */
    public String getCql() {
        String value = "\"" + userKey.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return types.stream().map(type -> type.getCqlField() + " = " + value).collect(Collectors.joining(" OR "));
    }

    /**
     * The content properties holding the actions: the pending approvals and the tasks.
     */
    public String getExpand() {
        return types.stream()
                .map(type -> PROPERTIES_EXPANSION + (type == ActionTypes.APPROVAL
                        ? JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY
                        : JsonContentPropertiesKeys.TASKS_CONTENT_PROPERTY_KEY))
                .collect(Collectors.joining(","));
    }

    public static class Builder {
        private int start;
        private int pageLimit;
        private String sortingFields;
        private String sortingOrder;
        private Set<ActionTypes> types = EnumSet.allOf(ActionTypes.class);
        private String userKey;

        public Builder withStart(int start) {
            this.start = start;
            return this;
        }

        public Builder withPageLimit(int pageLimit) {
            this.pageLimit = pageLimit;
            return this;
        }

        public Builder withSortingFields(String sortingFields) {
            this.sortingFields = sortingFields;
            return this;
        }

        public Builder withSortingOrder(String sortingOrder) {
            this.sortingOrder = sortingOrder;
            return this;
        }

        /**
         * A comma list of action types ("approval", "task"); none means every type. An unknown type is an
         * IllegalArgumentException.
         */
        public Builder withTypes(String types) {
            if (StringUtils.isNotBlank(types)) {
                this.types = EnumSet.noneOf(ActionTypes.class);
                for (String type : StringUtils.split(types, ',')) {
                    this.types.add(ActionTypes.valueOf(type.trim().toUpperCase(Locale.ROOT)));
                }
            }
            return this;
        }

        public Builder withUserkey(String userKey) {
            this.userKey = userKey;
            return this;
        }

        public SearchQuery build() {
            return new SearchQuery(this);
        }
    }
}
