// Stand-in for the cloud migration assistant's container of a migration plan as a pre-migration check sees it: for a
// space, its key.
package com.atlassian.migration.app.check;

public class Container {
    private final String id;

    public Container(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
