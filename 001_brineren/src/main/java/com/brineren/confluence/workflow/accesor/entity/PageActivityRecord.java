/*
 * Holds a page id paired with its space id; Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.brineren.confluence.workflow.accesor.entity;

import lombok.Data;

@Data
public class PageActivityRecord {
    public PageActivityRecord(Long pageId, Long spaceId){
        this.pageId = pageId;
        this.spaceId = spaceId;
    }

    private Long pageId;
    private Long spaceId;

}
