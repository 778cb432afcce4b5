// Stand-in for the cloud migration assistant's paged id mappings of one namespace (server id to cloud id): next()
// moves to the following page (false when there is none), getMapping() gives the mappings of the current page.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginatedMapping {
    private final List<Map.Entry<String, String>> all;
    private final int pageSize;
    private int start = -1;
    private Map<String, String> current = Collections.emptyMap();

    public PaginatedMapping(Map<String, String> all, int pageSize) {
        this.all = new ArrayList<>(all.entrySet());
        this.pageSize = Math.max(1, pageSize);
    }

    public boolean next() {
        int from = start < 0 ? 0 : start + pageSize;
        if (from >= all.size()) {
            current = Collections.emptyMap();
            return false;
        }
        start = from;
        current = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : all.subList(from, Math.min(all.size(), from + pageSize))) {
            current.put(entry.getKey(), entry.getValue());
        }
        return true;
    }

    public Map<String, String> getMapping() {
        return current;
    }
}
