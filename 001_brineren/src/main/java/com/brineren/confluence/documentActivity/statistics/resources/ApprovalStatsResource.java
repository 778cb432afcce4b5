package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;
import com.brineren.workflow.statistics.ApprovalStatsService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Time to approve over REST, for an ApprovalStatsFilter (approvalName required; stateName,
 * assignee, spaceKeys, fromDate and toDate optional): POST /statistics/approvals gives the maximum,
 * minimum and average time (milliseconds) from the state's start to the approval, POST
 * /statistics/approvals/assignee (assignee required) the time the assignee took from being
 * assigned to approving. Invalid input answers 400, missing permission 403.
 */
@Path("/statistics/approvals")
@Produces(MediaType.APPLICATION_JSON)
public class ApprovalStatsResource extends AbstractUsageStatsResource {

    private final ApprovalStatsService approvalStatsService;

    @Autowired
    public ApprovalStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                                 WorkflowsFeatureManager workflowsFeatureManager, ApprovalStatsService approvalStatsService) {
        super(permissionManager, spaceManager, pageManager, workflowsFeatureManager);
        this.approvalStatsService = approvalStatsService;
    }

    @POST
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTimeToApprove(ApprovalStatsFilter filter) {
        return statistics(filter, "approval", () -> approvalStatsService.getMaximumTimeElapsedForApproval(filter),
                () -> approvalStatsService.getMinimumTimeElapsedForApproval(filter), () -> approvalStatsService.getAverageTimeElapsedForApproval(filter));
    }

    @POST
    @Path("/assignee")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTimeAssigneeTookToApprove(ApprovalStatsFilter filter) {
        return statistics(filter, "approval", () -> approvalStatsService.getMaximumTimeAssigneeTookToApprove(filter),
                () -> approvalStatsService.getMinimumTimeAssigneeTookToApprove(filter), () -> approvalStatsService.getAverageTimeAssigneeTookToApprove(filter));
    }
}
