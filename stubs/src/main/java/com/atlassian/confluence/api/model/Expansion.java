// Stand-in for Confluence's REST API expansion: the name of a property to expand, with the expansions of its own
// properties (e.g. metadata.properties.KEY is "metadata" with "properties" with "KEY").
package com.atlassian.confluence.api.model;

public class Expansion {
    private final String propertyName;
    private final Expansions subExpansions;

    public Expansion(String propertyName) {
        this(propertyName, new Expansions(new Expansion[0]));
    }

    public Expansion(String propertyName, Expansions subExpansions) {
        this.propertyName = propertyName;
        this.subExpansions = subExpansions;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Expansions getSubExpansions() {
        return subExpansions;
    }

    @Override
    public String toString() {
        return propertyName + (subExpansions.isEmpty() ? "" : "." + subExpansions);
    }
}
