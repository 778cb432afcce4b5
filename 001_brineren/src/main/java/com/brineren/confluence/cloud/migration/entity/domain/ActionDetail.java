package com.brineren.confluence.cloud.migration.entity.domain;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;

/**
 * Names of the action detail types that the approval lookups match in the stored activity details
 * (the TYPE column). The values are those the document activity writes through
 * {@link ActionDetailType}, so a lookup finds what an event stored.
 */
public final class ActionDetail {

    private ActionDetail() {
    }

    public enum Type {
        APPROVAL_NAME(ActionDetailType.APPROVAL_NAME),
        APPROVAL_USER_ASSIGNED(ActionDetailType.APPROVAL_USER_ASSIGNED),
        APPROVAL_USER_UNASSIGNED(ActionDetailType.APPROVAL_USER_UNASSIGNED);

        private final String value;

        Type(ActionDetailType detailType) {
            this.value = detailType.getValue();
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
