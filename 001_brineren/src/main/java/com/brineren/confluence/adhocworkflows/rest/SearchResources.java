/*
 * Serves a user search at /search/user, answering only callers allowed to view the people
 * directory. The query and its filters go unchanged to a CrowdSearchManager. Both constructors
 * build that manager from the same four components, one looking them up in the plugin container
 * and one receiving them by injection, so the search behaves alike however the resource is
 * created.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.users.CrowdSearchManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/search")
public class SearchResources {

    private static final Logger log = LoggerFactory.getLogger(SearchResources.class);

    public static final int MAX_RESULTS = 15;

    private final PermissionManager permissionManager;

    protected final CrowdSearchManager crowdSearchManager;

    @Inject
    public SearchResources() {
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager = PluginContainerManager.getComponent(WorkflowAdvancedConfigurationManager.class);
        CrowdService crowdService = PluginContainerManager.getComponent(CrowdService.class);
        UserAccessor userAccessor = PluginContainerManager.getComponent(UserAccessor.class);
        UserSearchManager userSearchManager = PluginContainerManager.getComponent(UserSearchManager.class);
        crowdSearchManager = new CrowdSearchManager(workflowAdvancedConfigurationManager, crowdService, userAccessor, userSearchManager);
    }

    @Autowired
    public SearchResources(@ComponentImport CrowdService crowdService,
                           @ComponentImport UserAccessor userAccessor,
                           @ComponentImport PermissionManager permissionManager,
                           WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                           UserSearchManager userSearchManager) {

        this.permissionManager = permissionManager;
        crowdSearchManager = new CrowdSearchManager(workflowAdvancedConfigurationManager, crowdService, userAccessor, userSearchManager);

    }

    @GET
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Path("/user")
    public Response doUserSearch(
            @QueryParam("query") String query,
            @QueryParam("users") String users,
            @QueryParam("groups") String groups,
            @QueryParam("excludedUsers") String excludedUsers) {

        try {

            // Checked for the current thread's authenticated user before any search runs; failing
            // it gives 403 with no body.
            if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, PermissionManager.TARGET_PEOPLE_DIRECTORY)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // The four parameters pass through as given, and any of them is null when absent from
            // the query string; how they filter is left to the search manager.
            return Response.ok(crowdSearchManager.userSearch(query, users, groups, excludedUsers)).build();
        } catch (Exception e) {
            // The permission check sits inside the try, so an exception from either step lands
            // here. It is logged with all four parameters and answered with 400, not 500.
            log.error("Error performing user search with => query: " + query +
                    " | userFilter: " + users +
                    " | groupFilter: " + groups + " | excludedUsers: " + excludedUsers,
                    e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
