/*
 * Holds a search that matches activity records by page id, plus the space id those records should
 * be moved to.
 */
package com.brineren.confluence.documentActivity.ao;

import lombok.Data;

@Data
public class ActivityUpdateCriteria {
    private ActivitySearchCriteria search;
    private Long spaceId;

    public ActivityUpdateCriteria(Long contentId, Long spaceId) {
        this.search = ActivitySearchCriteria.builder().contentId(contentId).build();
        this.spaceId = spaceId;
    }
}
