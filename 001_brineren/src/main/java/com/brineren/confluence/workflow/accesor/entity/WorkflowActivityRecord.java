/*
 * Holds a page count and a space id, the same two values the grouped count query selects; Lombok
 * @Data adds accessors and equality.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.Data;

@Data
public class WorkflowActivityRecord {
    public WorkflowActivityRecord(Long numPages, Long spaceId){
        this.numPages = numPages;
        this.spaceId = spaceId;
    }

    private Long numPages;
    private Long spaceId;
}
