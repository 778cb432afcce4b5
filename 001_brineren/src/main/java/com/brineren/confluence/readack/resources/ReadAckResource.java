/*
 * REST resource under /readack that reads and changes a page's read confirmation: status,
 * acknowledging, editing readers, setting a due date, requesting confirmation again, adding or
 * removing a standalone read-confirmation workflow, and switching notification suppression. Every
 * endpoint builds an anonymous RestReadAckCommand and returns command.execute(), so validation in
 * that command decides access from the endpoint's permission annotations and supplies the page and
 * canViewWorkflows fields. Most endpoints delegate to ReadAckManager, log any ReadAckException and
 * answer 400. The workflow create and remove endpoints answer 500 on workflow or mapper errors
 * instead.
 */
package com.brineren.confluence.readack.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnresolvedRestParam")
@Path("/readack")
public class ReadAckResource extends AbstractRestReadAckResource {

    private static final Logger log = LoggerFactory.getLogger(ReadAckResource.class);

    /**
     * All five collaborators are set by both constructors, either from the plugin container or
     * through Spring wiring.
     */
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final ReadAckConfigManager readAckConfigManager;
    private final ReadAckManager readAckManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final WorkflowAccessor workflowAccessor;

    /**
     * Used when the framework builds the resource itself; each collaborator is looked up from the
     * plugin container.
     */
    @Inject
    public ReadAckResource() {
        readAckManager = (ReadAckManager) PluginContainerManager.getComponent(ReadAckManager.class);
        adhocWorkflowManager = (AdhocWorkflowManager) PluginContainerManager.getComponent(AdhocWorkflowManager.class);
        readAckConfigManager = (ReadAckConfigManager) PluginContainerManager.getComponent(ReadAckConfigManager.class);
        workflowContainerManager = (WorkflowContainerManager) PluginContainerManager.getComponent(WorkflowContainerManager.class);
        workflowAccessor = (WorkflowAccessor) PluginContainerManager.getComponent(WorkflowAccessor.class);
    }

    /**
     * Lets Spring or a test pass every dependency explicitly; the Confluence managers are imported
     * from the host application.
     */
    @Autowired
    public ReadAckResource(@ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager, WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ReadAckManager readAckManager, WorkflowPermissionManager workflowPermissionManager, AdhocWorkflowManager adhocWorkflowManager, ReadAckConfigManager readAckConfigManager, WorkflowContainerManager workflowContainerManager,
                           WorkflowAccessor workflowAccessor, ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, workflowPermissionManager, comalaI18nBean);
        this.readAckManager = readAckManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.readAckConfigManager = readAckConfigManager;
        this.workflowContainerManager = workflowContainerManager;
        this.workflowAccessor = workflowAccessor;
    }

    @GET
    @ViewPagePermissionRequired
    @Path("/{pageId}")
    @Consumes("text/plain")
    @Produces({"application/json"})
    public Response getReadAckStatus(final @PathParam("pageId") Long pageId, @QueryParam("expand") final String expandStr) {
        RestCommand command = new AbstractRestReadAckResource.RestReadAckCommand(pageId) {
            @Override
            public Response doExecute() throws ReadAckException {

                // Only the text "true", in any case, turns expansion on; a missing parameter,
                // "yes" or "1" all give false.
                boolean expand = StringUtils.isNotBlank(expandStr) && expandStr.equalsIgnoreCase("true");
                try {
                    ReadAckPageStatus readAckStatus = readAckManager.getPageStatus(page, canViewWorkflows, expand);
                    // A null status from the manager becomes 204 with no body rather than an
                    // error.
                    if (readAckStatus == null) {
                        return Response.status(Response.Status.NO_CONTENT).build();
                    }
                    return Response.ok().entity(readAckStatus).type("application/json").build();
                } catch (ReadAckException e) {
                    // The page title is logged here; a ReadAckException from the lookup is
                    // answered with 400 and no body.
                    log.error("Can't get ReadAck status for page " + page.getTitle(), e);
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
            }
        };
        return command.execute();
    }

    @PUT
    @ViewPagePermissionRequired
    @Path("/{pageId}")
    @Produces("application/json")
    public Response acknowledge(final @PathParam("pageId") Long pageId) {
        RestCommand command = new RestReadAckCommand(pageId) {
            @Override
            public Response doExecute() {
                try {
                    // Unlike the GET endpoint, a null status here is treated as a failed
                    // acknowledgement and answered with 400.
                    ReadAckPageStatus readAckStatus = readAckManager.acknowledge(page, canViewWorkflows);

                    if (readAckStatus == null) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    return Response.ok().entity(readAckStatus).type("application/json").build();
                } catch (ReadAckException e) {
                    // The request's pageId is logged rather than the page title.
                    log.error("There was an error when acknowledging the read of page " + pageId, e);
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

            }

        };
        return command.execute();
    }

    @POST
    @EditPagePermissionRequired
    @ReadOnlyAccessBlocked
    @Path("/{pageId}/readers/update")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateReadAckReaders(final @PathParam("pageId") Long pageId, Map<UserUpdateCommand, List<String>> users) {
        RestCommand command = new RestReadAckCommand(pageId) {
            @Override
            public Response doExecute() {
                try {
                    ReadAckPageStatus readAckPageStatus = readAckManager.updateReadAckReaders(page, users, canViewWorkflows);
                    // Success is answered with 202 and carries the updated status.
                    return Response.status(Response.Status.ACCEPTED).entity(readAckPageStatus).type("application/json").build();
                } catch (ReadAckException e) {
                    log.error("There was an error when updating users, parameter {}", users, e);
                    // The exception message is HTML-escaped before it goes into the response body,
                    // so error text is returned as inert markup.
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        };
        return command.execute();
    }

    @PUT
    @EditPagePermissionRequired
    @ReadOnlyAccessBlocked
    @Path("/{pageId}/duedate/update")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setOrUpdateReadAckDueDate(final @PathParam("pageId") Long pageId, LinkedHashMap dueDateMap) {
        RestCommand command = new RestReadAckCommand(pageId) {
            @Override
            public Response doExecute() {
                try {
                    // A missing or null dueDate entry gives a null string, and any other value is
                    // converted with toString.
                    String dueDateStr = dueDateMap.get("dueDate") != null ? dueDateMap.get("dueDate").toString() : null;
                    DateTime now = DateTime.now();
                    // A blank or missing string sends a null due date to the manager. Otherwise
                    // the text is parsed as a period and added to the current time, so a period of
                    // two days yields now plus two days in epoch milliseconds.
                    Long dueDate = StringUtils.isNoneBlank(dueDateStr) ? now.plus(TimerUtils.parsePeriod(dueDateStr)).getMillis() : null;
                    ReadAckPageStatus readAckPageStatus = readAckManager.createOrUpdateReadAckDueDate(page, dueDate, canViewWorkflows);
                    return Response.status(Response.Status.ACCEPTED).entity(readAckPageStatus).type("application/json").build();
                } catch (ReadAckException e) {
                    log.error("There was an error when updating dueDate {}", dueDateMap.get("dueDate"), e);
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        };
        return command.execute();
    }

    @POST
    @EditPagePermissionRequired
    @ReadOnlyAccessBlocked
    @Path("/{pageId}/readers/request")
    @Produces("application/json")
    public Response reset(final @PathParam("pageId") Long pageId) {
        RestCommand command = new RestReadAckCommand(pageId) {
            @Override
            public Response doExecute() {
                try {
                    // The request is forwarded without canViewWorkflows; a null result is answered
                    // with 204.
                    ReadAckPageStatus readAckPageStatus = readAckManager.resetReadConfirmation(page);
                    if (readAckPageStatus == null) {
                        return Response.status(Response.Status.NO_CONTENT).build();
                    }
                    return Response.ok().entity(readAckPageStatus).type("application/json").build();
                } catch (ReadAckException e) {
                    log.error("There was an error resetting the read confirmation in the page {}", pageId, e);
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

            }

        };
        return command.execute();
    }

    @POST
    @Path("/pageReadAck/{pageId}")
    @Consumes("application/json")
    @Produces("application/json")
    @ReadOnlyAccessBlocked
    @EditPagePermissionRequired
    public Response createPageReadAck(final @PathParam("pageId") Long contentId) {
        RestCommand command = new RestReadAckCommand(contentId) {
            @Override
            public Response doExecute() {
                try {
                    // The page is fetched again by id and shadows the field set in validation; a
                    // missing page gives 400.
                    final AbstractPage page = pageManager.getAbstractPage(contentId);
                    if (page == null) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    // Fixed markup for a workflow flagged as a page read confirmation and holding
                    // the read-ack macro. It is parsed before the existence check, so a parse
                    // failure answers 500 even when the page already has a workflow.
                    Workflow workflow = adhocWorkflowManager.parseWorkflowMarkup("{workflow:name=Simple Read Confirmation | isPageReadConfirmation=true}{read-ack}{workflow}");
                    // A read-confirmation workflow is added only when the page has neither an ad
                    // hoc workflow nor production workflows; otherwise the request gets 403 with
                    // an explanatory message.
                    if (!adhocWorkflowManager.hasWorkflow(page) && !workflowContainerManager.hasProductionWorkflows(page)) {

                        // The workflow must be saved before the config is loaded and the status is
                        // read, so both see the new workflow. The status is returned unexpanded.
                        adhocWorkflowManager.savePageWorkflow(page, workflow, false);
                        readAckConfigManager.loadReadAckConfig(page, true);
                        ReadAckPageStatus readAckStatus = readAckManager.getPageStatus(page, canViewWorkflows, false);

                        if (readAckStatus == null) {
                            return Response.status(Response.Status.NO_CONTENT).build();
                        }
                        return Response.ok().entity(readAckStatus).type("application/json").build();
                    }
                    return Response.status(Response.Status.FORBIDDEN).entity("There is a already a page workflow in the current page").build();
                } catch (WorkflowException ex) {
                    log.error("Error creating/read confirmation page", ex);
                    return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a read confirmation", mEx);
                    return Response.serverError().build();
                }
            }
        };
        return command.execute();
    }


    @ReadOnlyAccessBlocked
    @EditPagePermissionRequired
    @DELETE
    @Path("/pageReadAck/{pageId}/")
    public Response removePageReadAck(final @PathParam("pageId") Long contentId) {
        RestCommand command = new RestReadAckCommand(contentId) {
            @Override
            public Response doExecute() {
                try {
                    // Reloaded by id as in createPageReadAck; a missing page gives 400.
                    final AbstractPage page = pageManager.getAbstractPage(contentId);
                    if (page == null) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);
                    // Only an ad hoc workflow flagged as a page read confirmation is removed, so
                    // other workflows on the page are left alone and the request gets 404.
                    if (workflow != null && workflow.isPageReadConfirmation()) {
                        // After the workflow goes, the config is loaded so that its pending
                        // acknowledgements can be closed. It is deleted only afterwards, because
                        // closePendingReadAcks needs it.
                        adhocWorkflowManager.removeWorkflow(page);
                        ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page, false);
                        readAckManager.closePendingReadAcks(readAckConfig);
                        readAckConfigManager.removeReadAckConfig(page);
                        return Response.ok(Response.Status.OK).build();
                    }
                    return Response.status(Response.Status.NOT_FOUND).entity("There is not a page read confirmation workflow in the current page").build();

                } catch (WorkflowException ex) {
                    log.error("Error deleting/read confirmation page", ex);
                    return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a read confirmation", mEx);
                    return Response.serverError().build();
                }
            }
        };
        return command.execute();
    }

    /**
     * Keys of the readers-update body; each constant carries the exact JSON key text.
     */
    @XmlEnum
    public enum UserUpdateCommand {
        @XmlEnumValue("removedUsers")
        REMOVED_USERS("removedUsers"),
        @XmlEnumValue("addedUsers")
        ADDED_USERS("addedUsers");

        private final String value;

        UserUpdateCommand(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the JSON key, for example "addedUsers", not the constant name, and
            // fromString matches against it.
            return value;
        }

        /**
         * Marked with both Jackson 2 and the older codehaus Jackson annotation so that either
         * mapper builds constants through this method.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static UserUpdateCommand fromString(String value) {
            // The match is exact and case-sensitive: "addedUsers" gives ADDED_USERS, while
            // "ADDED_USERS" or null falls through to the exception.
            for (UserUpdateCommand command : UserUpdateCommand.values()) {
                if (command.toString().equals(value)) {
                    return command;
                }
            }
            throw new IllegalArgumentException("invalid string value passed: " + value);
        }
    }

    @PUT
    @ViewWorkflowPermissionRequired
    @Path("/suppress/{pageId}")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Suppress Read Confirmation value for the current page is created."),
            @ApiResponse(code = 204, message = "Suppress Read Confirmation value for the current page is updated"),
            @ApiResponse(code = 403, message = "Cannot change suppress value, read confirmation markup does not allow it"),
            @ApiResponse(code = 304, message = "Enabled value is the same as the one already stored.")})
    public Response suppressReadConfirmation(@PathParam("pageId") final Long pageId, @QueryParam("enabled") final String enabled) {
        // These field initialisers run when the command is constructed, before execute and its
        // validation. The page is looked up directly by id, shadows the inherited field and feeds
        // the workflow lookup.
        RestCommand command = new RestReadAckCommand(pageId) {
            // Holds the status chosen in doExecute; it stays null only if doExecute returns before
            // assigning it.
            Response responseStatus = null;
            final AbstractPage page = pageManager.getAbstractPage(pageId);
            final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
            // A missing enabled parameter converts to false, while "true" converts to true.
            final boolean suppressReadAck = BooleanUtils.toBoolean(enabled);

            @Override
            public Response doExecute() {
                try {
                    // Suppression can only change when the page's read-ack settings allow approver
                    // requests; otherwise the answer is 403.
                    if (!pageWorkflows.getReadAck().getApproverRequestOption()) {
                        return Response.status(Response.Status.FORBIDDEN).build();
                    }
                    // A null previous value means nothing was stored yet, which is how a first
                    // setting is told apart from an update.
                    final Boolean suppressReadAckPreviousValue = readAckConfigManager.getSuppressNotificationValue(page);
                    // Worked cases: nothing stored and enabled=true gives a save and 201; stored
                    // false and enabled=true gives a save and 204; stored true and enabled=true
                    // gives no save and 304.
                    if (!Objects.equals(suppressReadAck, suppressReadAckPreviousValue)) {
                        readAckConfigManager.setSuppressNotificationValue(page, suppressReadAck);
                        if (suppressReadAckPreviousValue == null) {
                            responseStatus = Response.status(Response.Status.CREATED).build();
                        } else {
                            responseStatus = Response.status(Response.Status.NO_CONTENT).build();
                        }
                    } else {
                        responseStatus = Response.status(Response.Status.NOT_MODIFIED).build();
                    }

                } catch (Exception e) {
                    log.error("There was an error when trying to suppress the read of page {}", pageId, e);
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                return responseStatus;
            }
        };
        return command.execute();
    }
}
