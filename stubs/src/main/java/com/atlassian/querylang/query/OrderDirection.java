// Stand-in for the query language's order direction ("order by field asc|desc").
package com.atlassian.querylang.query;

public enum OrderDirection {
    ASC, DESC
}
