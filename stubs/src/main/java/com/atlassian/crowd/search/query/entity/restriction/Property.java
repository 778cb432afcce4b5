// Stand-in for Crowd's entity property a restriction names.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {
    String getPropertyName();

    Class<V> getPropertyType();
}
