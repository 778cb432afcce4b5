// Stand-in for the cloud migration assistant's gateway as an app's listener uses it during a transfer: the transfer's
// containers, the id mappings the product migration made, and the stream the app writes its own data to.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize);

    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);

    /** the mappings of the given server ids in the namespace; ids without a mapping are left out */
    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);

    /** a stream for the app's data of the transfer; what is written is kept when it is closed */
    OutputStream createAppData(String transferId);
}
