// Stand-in for Confluence's REST API JSON text: a JSON document kept as its text; two are equal when their texts are.
package com.atlassian.confluence.api.model;

import java.util.Objects;

public final class JsonString {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonString && Objects.equals(((JsonString) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
