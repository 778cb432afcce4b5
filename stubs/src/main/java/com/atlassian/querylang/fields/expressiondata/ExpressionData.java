// Stand-in for the query language's data of one clause: the operator it uses.
package com.atlassian.querylang.fields.expressiondata;

public interface ExpressionData {
    Enum<?> getOperator();

    /** whether the operator negates (!=, not in) */
    boolean isNegated();
}
