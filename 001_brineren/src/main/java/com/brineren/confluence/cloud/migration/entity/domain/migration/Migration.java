/*
 * Holds the entities to migrate together with a version string that defaults to "2", an item count
 * and a peer value, all public and mutable.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Migration {

    /**
     * Adds from several threads are serialized here, while the other constructor keeps the
     * caller's list unwrapped.
     */
    public Migration() {
        this.migrationEntities = Collections.synchronizedList(new ArrayList<>());
    }

    public Migration(List<MigrationEntity> migrationEntities) {
        this.migrationEntities = migrationEntities;
    }

    public String version = "2";

    public List<MigrationEntity> migrationEntities;

    public int totalNumberOfMigrationItems;

    public String migrationPeerSEN;
}
