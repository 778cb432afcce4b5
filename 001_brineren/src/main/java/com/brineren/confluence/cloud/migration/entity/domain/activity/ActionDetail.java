package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * "ActionDetail" schema
 * One detail of an action, by type.
 */
@Data
public class ActionDetail {
    private Type type;

    private String value;

    /**
     * The detail types the migration carries; the value is the name in the migration schema.
     */
    public enum Type {
        IS_PUBLISHED("isPublished"),
        COMMENT("comment"),
        COLOUR("colour");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
