// Stand-in for the query language's handler of a field compared by equality: "field = v", "field != v",
// "field in (v, ...)" and "field not in (v, ...)" each become a result of type R.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;

public interface EqualityFieldHandler<T, R> {
    R build(SetExpressionData expressionData, Iterable<T> values);

    R build(EqualityExpressionData expressionData, T value);
}
