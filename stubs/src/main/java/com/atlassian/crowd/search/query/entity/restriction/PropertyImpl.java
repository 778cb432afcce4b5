// Stand-in for Crowd's entity property: its name and value type.
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * No equals here, unlike Crowd's: instances compare by identity.
 */
public class PropertyImpl<V> implements Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public PropertyImpl(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Class<V> getPropertyType() {
        return propertyType;
    }
}
