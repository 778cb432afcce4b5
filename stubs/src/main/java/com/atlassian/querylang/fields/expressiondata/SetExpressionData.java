// Stand-in for the query language's data of a set clause ("field in (...)", "field not in (...)").
package com.atlassian.querylang.fields.expressiondata;

public class SetExpressionData implements ExpressionData {
    public enum Operator {
        IN, NOT_IN
    }

    private final Operator operator;

    public SetExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public boolean isNegated() {
        return operator == Operator.NOT_IN;
    }
}
