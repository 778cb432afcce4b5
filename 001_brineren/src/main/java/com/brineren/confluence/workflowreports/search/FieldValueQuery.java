package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A search for content whose index field (written by {@link WorkflowFieldsExtractor}) holds the value. Queries of the
 * same field and value are equal, so the CQL handlers can collect them in sets.
 */
abstract class FieldValueQuery implements SearchQuery {

    private final String fieldName;
    private final String value;

    protected FieldValueQuery(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public String getKey() {
        return fieldName;
    }

    @Override
    public List<?> getParameters() {
        return Collections.singletonList(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((FieldValueQuery) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, value);
    }

    @Override
    public String toString() {
        return fieldName + "=" + value;
    }
}
