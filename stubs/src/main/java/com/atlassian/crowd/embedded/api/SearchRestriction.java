// Stand-in for Crowd's search restriction: the condition a query's entities meet.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
