// Stand-in for the cloud migration assistant's gateway: the transfers the assistant has made, each with its space
// containers, the id mappings of the product data it moved (namespace: server id to cloud id) and the app data each app
// wrote, kept in memory when its stream is closed.
package hoststub.migration;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostAppCloudMigrationGateway implements AppCloudMigrationGateway {
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    /** a transfer of the spaces, with the mappings of what the product migration moved */
    void addTransfer(String transferId, List<String> spaceKeys, Map<String, Map<String, String>> mappings) {
        transfers.put(transferId, new Transfer(spaceKeys, mappings));
    }

    @Override
    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        List<ConfluenceSpaceContainerV1> containers = new ArrayList<>();
        if (type == ContainerType.ConfluenceSpace) {
            transfer(transferId).spaceKeys.forEach(key -> containers.add(new ConfluenceSpaceContainerV1(key)));
        }
        return new PaginatedContainers(containers, pageSize);
    }

    @Override
    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        return new PaginatedMapping(transfer(transferId).mappings.getOrDefault(namespace, Collections.emptyMap()), pageSize);
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> mapping = transfer(transferId).mappings.getOrDefault(namespace, Collections.emptyMap());
        Map<String, String> found = new LinkedHashMap<>();
        for (String id : ids) {
            if (mapping.containsKey(id)) {
                found.put(id, mapping.get(id));
            }
        }
        return found;
    }

    @Override
    public OutputStream createAppData(String transferId) {
        Transfer transfer = transfer(transferId);
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public synchronized void close() {
                if (!closed) {
                    closed = true;
                    transfer.appData.add(toByteArray());
                }
            }
        };
    }

    /** the app data written for the transfer, one entry per closed stream, oldest first */
    public List<byte[]> getAppData(String transferId) {
        return Collections.unmodifiableList(transfer(transferId).appData);
    }

    List<String> getSpaceKeys(String transferId) {
        return transfer(transferId).spaceKeys;
    }

    Map<String, Map<String, String>> getMappings(String transferId) {
        return transfer(transferId).mappings;
    }

    private Transfer transfer(String transferId) {
        Transfer transfer = transferId == null ? null : transfers.get(transferId);
        if (transfer == null) {
            throw new IllegalArgumentException("no transfer " + transferId);
        }
        return transfer;
    }

    private static final class Transfer {
        private final List<String> spaceKeys;
        private final Map<String, Map<String, String>> mappings;
        private final List<byte[]> appData = new CopyOnWriteArrayList<>();

        private Transfer(List<String> spaceKeys, Map<String, Map<String, String>> mappings) {
            this.spaceKeys = new ArrayList<>(spaceKeys);
            this.mappings = mappings;
        }
    }
}
