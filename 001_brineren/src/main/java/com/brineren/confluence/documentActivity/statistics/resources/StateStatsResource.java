package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.StateStatsService;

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
 * Time in state over REST: POST a StateStatsFilter (stateName required; spaceKeys, fromDate and
 * toDate optional) to get the maximum, minimum and average time (milliseconds) pages spent in that
 * state. Invalid input answers 400, missing permission 403.
 */
@Path("/statistics/states")
@Produces(MediaType.APPLICATION_JSON)
public class StateStatsResource extends AbstractUsageStatsResource {

    private static final Logger log = LoggerFactory.getLogger(StateStatsResource.class);

    private final StateStatsService stateStatsService;

    @Autowired
    public StateStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                              WorkflowsFeatureManager workflowsFeatureManager, StateStatsService stateStatsService) {
        super(permissionManager, spaceManager, pageManager, workflowsFeatureManager);
        this.stateStatsService = stateStatsService;
    }

    @POST
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTimeInState(StateStatsFilter filter) {
        try {
            if (filter == null) {
                throw new IllegalArgumentException("A filter is required.");
            }
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("maximum", stateStatsService.getMaximumTimeElapsedInState(filter));
            stats.put("minimum", stateStatsService.getMinimumTimeElapsedInState(filter));
            stats.put("average", stateStatsService.getAverageTimeElapsedInState(filter));
            return Response.ok(stats).build();
        } catch (IllegalArgumentException e) {
            log.warn("Invalid state statistics request: {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        } catch (WorkflowException e) {
            log.warn("State statistics refused: {}", e.getMessage());
            return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }
}
