// Stand-in for the query language's base field handler: the field's name, whether results can be ordered by it, and
// the check of an operator against those the field accepts.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.exceptions.QueryException;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Set;

public abstract class BaseFieldHandler implements FieldHandler {
    private final String fieldName;
    private final boolean orderSupported;

    protected BaseFieldHandler(String fieldName) {
        this(fieldName, false);
    }

    protected BaseFieldHandler(String fieldName, boolean orderSupported) {
        this.fieldName = fieldName;
        this.orderSupported = orderSupported;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean isOrderSupported() {
        return orderSupported;
    }

    /**
     * The order of results by this field; fields that support ordering override it.
     */
    public FieldOrder buildOrder(OrderDirection direction) {
        throw new QueryException("the field " + fieldName + " does not support ordering");
    }

    /**
     * Throws a QueryException when the operator is not one of the supported ones.
     */
    protected void validateSupportedOp(Enum<?> operator, Set<? extends Enum<?>> supportedOperators) {
        if (!supportedOperators.contains(operator)) {
            throw new QueryException("the operator " + operator + " is not supported by the field " + fieldName);
        }
    }
}
