package com.brineren.confluence.cloud.migration.entity.domain.migration;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Mapping between the server and cloud ids of a content in a space.
 */
@Data
@AllArgsConstructor
public class MigrationRestrictedEntity {
    /**
     * The generated constructor takes these three fields in declaration order.
     */
    private Long contentServerId;
    private Long contentCloudId;
    private String spaceKey;
}
