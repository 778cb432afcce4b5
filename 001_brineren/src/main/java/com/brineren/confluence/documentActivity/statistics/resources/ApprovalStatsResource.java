package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;
import com.brineren.workflow.statistics.ApprovalStatsService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

    private static final Logger log = LoggerFactory.getLogger(ApprovalStatsResource.class);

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
        try {
            checkFilter(filter);
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("maximum", approvalStatsService.getMaximumTimeElapsedForApproval(filter));
            stats.put("minimum", approvalStatsService.getMinimumTimeElapsedForApproval(filter));
            stats.put("average", approvalStatsService.getAverageTimeElapsedForApproval(filter));
            return Response.ok(stats).build();
        } catch (IllegalArgumentException e) {
            return badRequest(e);
        } catch (WorkflowException e) {
            return forbidden(e);
        }
    }

    @POST
    @Path("/assignee")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTimeAssigneeTookToApprove(ApprovalStatsFilter filter) {
        try {
            checkFilter(filter);
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("maximum", approvalStatsService.getMaximumTimeAssigneeTookToApprove(filter));
            stats.put("minimum", approvalStatsService.getMinimumTimeAssigneeTookToApprove(filter));
            stats.put("average", approvalStatsService.getAverageTimeAssigneeTookToApprove(filter));
            return Response.ok(stats).build();
        } catch (IllegalArgumentException e) {
            return badRequest(e);
        } catch (WorkflowException e) {
            return forbidden(e);
        }
    }

    private static void checkFilter(ApprovalStatsFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("A filter is required.");
        }
    }

    private static Response badRequest(Exception e) {
        log.warn("Invalid approval statistics request: {}", e.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
    }

    private static Response forbidden(Exception e) {
        log.warn("Approval statistics refused: {}", e.getMessage());
        return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
    }
}
