package com.brineren.confluence.cloud.migration.accessor.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A space whose content carries workflow data, by name and key.
 */
@Data
@AllArgsConstructor
public class WorkflowsUsageSpace {
    private String spaceName;
    private String spaceKey;
}
