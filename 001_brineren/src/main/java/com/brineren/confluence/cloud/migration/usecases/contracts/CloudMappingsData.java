package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.util.Map;
import java.util.Set;

/**
 * Reads the server-to-cloud id mappings of a transfer from the migration gateway.
 */
public interface CloudMappingsData {
    /**
     * Mappings of the namespace, server id to cloud id.
     */
    Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace);

    /**
     * Mappings of the given server ids in the namespace; ids without a mapping are left out.
     */
    Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace, Set<String> mappingIds);
}
