package com.brineren.confluence.workflow.accesor.entity;

import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A space and the state of its attach-activity task.
 */
@Data
@AllArgsConstructor
public class ContentActivityCSVWorkflowRecord {
    private String spaceKey;
    private String spaceName;
    private AttachActivityTaskStatus status;
}
