// Stand-in for the query language's handler of a date field: "field op date" (=, !=, <, <=, >, >=) becomes a result
// of type R.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.DateExpressionData;

import java.util.Date;

public interface DateTimeFieldHandler<R> {
    R build(DateExpressionData expressionData, Date value);
}
