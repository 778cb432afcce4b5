// Stand-in for Confluence's REST API set of expansions: which properties (and properties of those) to expand.
package com.atlassian.confluence.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Expansions {
    private final List<Expansion> expansions;

    public Expansions(List<Expansion> expansions) {
        this.expansions = new ArrayList<>(expansions);
    }

    public Expansions(Expansion[] expansions) {
        this(Arrays.asList(expansions));
    }

    public Expansion[] toArray() {
        return expansions.toArray(new Expansion[0]);
    }

    public boolean isEmpty() {
        return expansions.isEmpty();
    }

    public boolean canExpand(String propertyName) {
        return expansions.stream().anyMatch(expansion -> expansion.getPropertyName().equals(propertyName));
    }

    /**
     * The expansions under every expansion of the property (several "a.x", "a.y" give x and y).
     */
    public Expansions getSubExpansions(String propertyName) {
        List<Expansion> sub = new ArrayList<>();
        for (Expansion expansion : expansions) {
            if (expansion.getPropertyName().equals(propertyName)) {
                sub.addAll(Arrays.asList(expansion.getSubExpansions().toArray()));
            }
        }
        return new Expansions(sub);
    }

    @Override
    public String toString() {
        return expansions.stream().map(Expansion::toString).collect(Collectors.joining(","));
    }
}
