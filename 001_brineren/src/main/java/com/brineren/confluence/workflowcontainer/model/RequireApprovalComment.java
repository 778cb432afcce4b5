package com.brineren.confluence.workflowcontainer.model;

/**
 * Controls whether an approval comment is optional, required or not asked for.
 */
public enum RequireApprovalComment {
    OPTIONAL,
    REQUIRE,
    NONE
}
