package com.brineren.confluence.workflow;

import org.springframework.stereotype.Component;

/**
 * Handed to the workflow REST resources for the roles of approvers. No member is called yet.
 */
@Component
public class DefaultApprovalRolesManager {
}
