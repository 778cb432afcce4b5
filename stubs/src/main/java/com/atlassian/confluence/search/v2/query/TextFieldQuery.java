// Stand-in for Confluence's v2 query on the text of an index field: the raw query's words (a trailing "*" matches any
// ending), all of them (AND) or any (OR), each found among the field's words.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

public class TextFieldQuery implements SearchQuery {
    private final String fieldName;
    private final String rawQuery;
    private final BooleanOperator operator;

    public TextFieldQuery(String fieldName, String rawQuery, BooleanOperator operator) {
        this.fieldName = fieldName;
        this.rawQuery = rawQuery;
        this.operator = operator;
    }

    @Override
    public String getKey() {
        return "textField";
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public BooleanOperator getOperator() {
        return operator;
    }
}
