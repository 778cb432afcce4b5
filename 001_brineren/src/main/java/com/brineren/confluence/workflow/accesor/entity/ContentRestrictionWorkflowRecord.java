package com.brineren.confluence.workflow.accesor.entity;

import lombok.Builder;
import lombok.Data;

/**
 * A restriction of a workflow page: the page, its space and workflow state, and either the
 * restriction itself (type "View" or "Edit", for a user or a group) or, when it is inherited from
 * an ancestor, only that flag.
 */
@Data
@Builder
public class ContentRestrictionWorkflowRecord {
    private Long contentId;
    private String title;
    private String spaceKey;
    private String permissionType;
    private String username;
    private String groupName;
    private String state;
    private boolean inheritedRestrictions;
}
