package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * "Target" schema
 * Schema for specifying a target on either server or cloud
 */
@Data
public class Target {
    /**
     * Id that represents the target on server/cloud.
     */
    private String targetId;

    /**
     * The version of the target that migration depends on.
     */
    private String targetVersion;
}
