// Stand-in for Confluence's search handle: what an index entry points at, a class of entity and its id.
package com.atlassian.bonnie;

public interface Handle {
    String getClassName();

    long getId();
}
