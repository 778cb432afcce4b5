/*
 * A list of workflows that also indexes each added workflow by key, name and blueprint key for
 * direct lookup.
 */
package com.brineren.confluence.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Workflows extends ArrayList<Workflow> {

    private final Map<String, Workflow> byKeyMap = new HashMap<>();

    private final Map<String, Workflow> byNameMap = new HashMap<>();

    private final Map<String, Workflow> byBlueprintKeyMap = new HashMap<>();

    @Override
    public boolean add(Workflow workflow) {
        // Only this single-element add fills the lookup maps. A second workflow with the same key,
        // name or blueprint key replaces the earlier map entry, while the list keeps both.
        if (super.add(workflow)) {
            byKeyMap.put(workflow.getKey(), workflow);
            byNameMap.put(workflow.getName(), workflow);
            byBlueprintKeyMap.put(workflow.getBlueprintKey(), workflow);
            return true;
        }
        return false;
    }

    public Workflow getByName(String name) {
        return byNameMap.get(name);
    }

    public Workflow getByKey(String key) {
        return byKeyMap.get(key);
    }

    public Workflow getByBlueprintKey(String key) {
        return byBlueprintKeyMap.get(key);
    }
}
