package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * "ActionType" schema
 * The type of an action that the migration tool can handle.
 */
@Data
public class ActionType {
    private Type type;

    /**
     * The action types the migration carries; the value is the name in the migration schema.
     */
    public enum Type {
        STATE("state");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
