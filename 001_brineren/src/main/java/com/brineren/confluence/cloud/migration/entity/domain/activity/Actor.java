package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * "Actor" schema
 * Who performed an action: the user's id (on cloud once the mappings are applied) and name.
 */
@Data
public class Actor {
    private String id;

    private String name;
}
