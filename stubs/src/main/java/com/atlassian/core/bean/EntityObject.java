// Stand-in for Atlassian core's persistent entity base: an object with a database id.
package com.atlassian.core.bean;

public abstract class EntityObject {
    public abstract long getId();
}
