package com.brineren.confluence.cloud.migration.accessor;

/**
 * Reads the tables the cloud migration assistant keeps in the host database.
 */
public interface CloudMigrationAccessor {
    /**
     * Whether the table exists in the host database.
     */
    boolean isEntityAvailable(String table);
}
