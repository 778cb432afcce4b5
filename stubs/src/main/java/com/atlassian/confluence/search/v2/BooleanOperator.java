// Stand-in for Confluence's v2 search boolean operator: how the terms of a text query combine.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator {
    AND, OR
}
