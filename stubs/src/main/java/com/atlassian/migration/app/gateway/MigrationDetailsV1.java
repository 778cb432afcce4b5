// Stand-in for the cloud migration assistant's details of a migration handed to an app's listener: the migration's
// id and the name of its plan.
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
    private final String migrationId;
    private final String name;

    public MigrationDetailsV1(String migrationId, String name) {
        this.migrationId = migrationId;
        this.name = name;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getName() {
        return name;
    }
}
