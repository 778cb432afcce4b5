/*
 * Looks up mapped ids through the app migration gateway for a given transfer and namespace. The
 * first overload returns the mapping of one page fetched with a page size of 5000. The second
 * overload queries only the given ids, in batches, and merges every batch result into one map.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CloudMappingsDataRetrievalUseCase implements CloudMappingsData {
    
    @Override
    public Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace) {
        PaginatedMapping userMapping = gateway.getPaginatedMapping(transferId, namespace, 5000);
        // next() loads the first page before getMapping reads it; no further pages are requested.
        userMapping.next();
        return userMapping.getMapping();
    }

    @Override
    public Map<String, String> getCloudMappings(AppCloudMigrationGateway gateway, String transferId, String namespace,
                                                Set<String> mappingIds) {
        // Ids are looked up in batches of at most MAX_SIZE
        int MAX_SIZE = 99;
        Set<String> batch = new HashSet<>(MAX_SIZE);

        Map<String, String> mappings = new HashMap<>();
        for (String id : mappingIds) {
            batch.add(id);
            // A full batch is sent and then replaced by a fresh set; 250 ids give calls with 99
            // and 99 ids here, and the last 52 are sent below.
            if (batch.size() == MAX_SIZE) {
                mappings.putAll(gateway.getMappingById(transferId, namespace, batch));
                batch = new HashSet<>(MAX_SIZE);
            }
        }
        // Sends the remainder; this is skipped when the input is empty, so an empty set returns an
        // empty map without any gateway call.
        if (!batch.isEmpty()) {
            mappings.putAll(gateway.getMappingById(transferId, namespace, batch));
        }
        return mappings;
    }
}
