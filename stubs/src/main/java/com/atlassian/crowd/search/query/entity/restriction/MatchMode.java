// Stand-in for Crowd's match modes of a term restriction (CONTAINS: case-insensitive substring).
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    CONTAINS
}
