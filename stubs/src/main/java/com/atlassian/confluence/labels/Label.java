// Stand-in for Confluence's label: a name (labels are equal by name).
package com.atlassian.confluence.labels;

import java.util.Objects;

/**
 * Equal by name alone; Confluence labels also carry namespaces.
 */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Label && name.equals(((Label) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
