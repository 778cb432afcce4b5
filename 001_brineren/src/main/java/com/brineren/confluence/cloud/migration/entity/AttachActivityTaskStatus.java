package com.brineren.confluence.cloud.migration.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * State of the attach-activity task of a space. The value is what the stored task record and the
 * pre-migration check's CSV hold; reading an unknown value gives null.
 */
public enum AttachActivityTaskStatus {
    NOT_RUN("NOT_RUN"),
    IN_PROGRESS("IN_PROGRESS"),
    COMPLETED("COMPLETED"),
    FAIL("FAIL");

    private final String value;

    AttachActivityTaskStatus(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static AttachActivityTaskStatus fromValue(String value) {
        for (AttachActivityTaskStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
