package com.brineren.confluence.workflow.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A value reference is a name between '@' signs, e.g. "@creator@" or "@Reviewers > fullname@",
 * that the value store replaces by its value when an action runs.
 */
public final class ValueReference {

    private ValueReference() {
    }

    /**
     * True for text that starts and ends with '@', such as "@creator@" or "@a@,@b@"; "@" alone or
     * "ann" is not.
     */
    public static boolean isValueReference(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.length() > 2 && trimmed.startsWith("@") && trimmed.endsWith("@");
    }
}
