package com.brineren.confluence.workflowcontainer.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A category of the remote workflow repository. Two categories are the same when their ids are
 * equal, so a repository lists each category once however many workflows carry it.
 */
public class RemoteWorkflowCategory implements Serializable {
    private final String id;
    private final String name;
    private final String description;

    public RemoteWorkflowCategory(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoteWorkflowCategory)) {
            return false;
        }
        return Objects.equals(id, ((RemoteWorkflowCategory) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
