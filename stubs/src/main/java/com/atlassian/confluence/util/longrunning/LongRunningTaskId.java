// Stand-in for Confluence's id of a long running task; its text form is what clients poll with.
package com.atlassian.confluence.util.longrunning;

import java.util.Objects;
import java.util.UUID;

public final class LongRunningTaskId {
    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    public static LongRunningTaskId newInstance() {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId && Objects.equals(id, ((LongRunningTaskId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
