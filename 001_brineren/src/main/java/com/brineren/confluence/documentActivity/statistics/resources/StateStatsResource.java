/*
 * Serves the time-in-state figures over REST by handing three StateStatsService calls to the
 * statistics helper inherited from AbstractUsageStatsResource, under the label "state".
 */
package com.brineren.confluence.documentActivity.statistics.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.StateStatsService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Time in state over REST: POST a StateStatsFilter (stateName required; spaceKeys, fromDate and
 * toDate optional) to get the maximum, minimum and average time (milliseconds) pages spent in that
 * state. Invalid input answers 400, missing permission 403.
 */
@Path("/statistics/states")
@Produces(MediaType.APPLICATION_JSON)
public class StateStatsResource extends AbstractUsageStatsResource {

    private final StateStatsService stateStatsService;

    @Autowired
    public StateStatsResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                              WorkflowsFeatureManager workflowsFeatureManager, StateStatsService stateStatsService) {
        // Only the statistics service is kept here; the other four managers go to the base class.
        super(permissionManager, spaceManager, pageManager, workflowsFeatureManager);
        this.stateStatsService = stateStatsService;
    }

    @POST
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTimeInState(StateStatsFilter filter) {
        // Each supplier calls the service anew with the same filter. In StateStatsServiceImpl
        // every call validates the filter and runs its own search, so asking for all three figures
        // means three searches.
        return statistics(filter, "state", () -> stateStatsService.getMaximumTimeElapsedInState(filter),
                () -> stateStatsService.getMinimumTimeElapsedInState(filter), () -> stateStatsService.getAverageTimeElapsedInState(filter));
    }
}
