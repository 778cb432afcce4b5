// Stand-in for the query language's data of a date comparison clause ("field op date").
package com.atlassian.querylang.fields.expressiondata;

public class DateExpressionData implements ExpressionData {
    public enum Operator {
        EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS
    }

    private final Operator operator;

    public DateExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public boolean isNegated() {
        return operator == Operator.NOT_EQUALS;
    }
}
