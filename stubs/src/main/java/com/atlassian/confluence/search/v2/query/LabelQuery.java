// Stand-in for Confluence's v2 query for content carrying a label.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchQuery;

public class LabelQuery implements SearchQuery {
    private final Label label;

    public LabelQuery(Label label) {
        this.label = label;
    }

    @Override
    public String getKey() {
        return "label";
    }

    public Label getLabel() {
        return label;
    }
}
