/*
 * Serves two POST endpoints that return document-activity results, one scoped by page ids and one
 * by space keys, each calling the workflow DocumentActivityService. Both follow the same order:
 * validate the request target and scope, check permissions on the scoped ids or keys, then query
 * with request.toQuery() and return the result as JSON. The pages endpoint is guarded by the
 * workflow-visibility annotation and the spaces endpoint by ADMINISTER. Errors map to 400, 403 and
 * 500, and only the spaces endpoint HTML-escapes the message it sends back.
 */
package com.brineren.confluence.documentActivity.rest.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.documentActivity.rest.model.DocumentActivityRequest;
import com.brineren.confluence.documentActivity.rest.validator.RequestValidator;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.workflow.DocumentActivityService;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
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
import org.springframework.beans.factory.annotation.Qualifier;

@Api(value = "/documentactivity", produces = "application/json")
@Path("/documentactivity")
@Produces("application/json")
public class DocumentActivityResource {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityResource.class);

    private final DocumentActivityService documentActivityService;

    private final RequestValidator requestValidator;

    private final PermissionValidator permissionValidator;

    /**
     * Container path that looks up the service and the permissionValidator bean from
     * PluginContainerManager; the request validator is built here because neither constructor
     * receives it.
     */
    @Inject
    public DocumentActivityResource() {
        this.documentActivityService = PluginContainerManager.getComponent(DocumentActivityService.class);
        this.requestValidator = new RequestValidator();
        this.permissionValidator = PluginContainerManager.getComponent("permissionValidator", PermissionValidator.class);
    }

    /**
     * Spring path that takes the service and the validator directly. Both constructors must leave
     * all three final fields set.
     */
    @Autowired
    public DocumentActivityResource(DocumentActivityService documentActivityService, @Qualifier("permissionValidator") PermissionValidator permissionValidator) {
        this.documentActivityService = documentActivityService;
        this.requestValidator = new RequestValidator();
        this.permissionValidator = permissionValidator;
    }

    @POST
    @Path("/pages")
    @WorkflowVisibilityPermissionsRequired
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/json")
    @ApiOperation(value = "Retrieves the report for a a group of pages.", response = DocumentActivityResult.class)
    @ApiResponses({
            @ApiResponse(code = 200, message = "Activities were queried successfully"),
            @ApiResponse(code = 400, message = "Validation error of the input body"),
            @ApiResponse(code = 401, message = "Client is not authenticated"),
            @ApiResponse(code = 403, message = "User has not workflow visibility permissions"),
            @ApiResponse(code = 500, message = "Exception when trying to retrieve data for DocumentActivity")
    })
    public Response getReportForPages(@ApiParam(name = "Document activity request") DocumentActivityRequest request) {
        try {
            // The target check runs before validatePages, which receives the scope reached through
            // getFilters().getScope(). An IllegalArgumentException from either check becomes a
            // 400.
            requestValidator.validateTarget(request);
            requestValidator.validatePages(request.getFilters().getScope());

            // An anonymous subclass is created only to call getAllAnnotations, and the resulting
            // collection goes with the page ids to validatePages.
            Collection<Annotation> allAnnotations = new PermissionValidator.AnnotationGetterCommand() {}.getAllAnnotations();

            // The page id list is read once and used for both the permission check and the service
            // call, so the ids queried are exactly the ids checked.
            List<Long> pageIds = request.getFilters().getScope().getPageIds();
            permissionValidator.validatePages(allAnnotations, pageIds);

            // Paging, ordering and filters reach the service through toQuery. For example, a body
            // holding only the scope yields desc order, offset 0 and limit 100 when the no-args
            // constructor built the request.
            DocumentActivityResult result = documentActivityService.getPagesActivity(pageIds, request.toQuery());
            return Response.ok(result).build();
        } catch (IllegalArgumentException e) {
            String warningMsg = MessageFormat.format("Input validation error. The request: {0} caused this error: {1}", request, e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (ApplicationPermissionException e) {
            String warningMsg = MessageFormat.format("Permission validation error. {0} ", e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
        } catch (Exception e) {
            String errorMsg = MessageFormat.format("Unable to retrieve data for DocumentActivityReport for this request: {0}", request);
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Same flow as getReportForPages, but scoped by space keys and guarded by the ADMINISTER
     * permission annotation instead of workflow visibility.
     */
    @POST
    @Path("/spaces")
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/json")
    @ApiOperation(value = "Retrieves the report for a a group of spaces.", response = DocumentActivityResult.class)
    @ApiResponses({
        @ApiResponse(code = 200, message = "Activities were queried successfully"),
        @ApiResponse(code = 400, message = "Validation error of the input body"),
        @ApiResponse(code = 401, message = "Client is not authenticated"),
        @ApiResponse(code = 403, message = "User has not workflow visibility permissions"),
        @ApiResponse(code = 500, message = "Exception when trying to retrieve data for DocumentActivity")
    })
    public Response getReportForSpaces(@ApiParam(name = "Document activity request") DocumentActivityRequest request) {
        try {
            requestValidator.validateTarget(request);
            // validateSpaces is applied to the scope in place of validatePages.
            requestValidator.validateSpaces(request.getFilters().getScope());

            Collection<Annotation> allAnnotations = new PermissionValidator.AnnotationGetterCommand() {}.getAllAnnotations();
            // The space key list is read once and passed to both the permission check and
            // getSpacesActivity, so the keys checked and the keys queried stay the same.
            List<String> spaceKeys = request.getFilters().getScope().getSpaceKeys();
            permissionValidator.validateSpaces(allAnnotations, spaceKeys);

            DocumentActivityResult result = documentActivityService.getSpacesActivity(spaceKeys, request.toQuery());
            return Response.ok(result).build();
        } catch (IllegalArgumentException e) {
            String warningMsg = MessageFormat.format("Input validation error. The request: {0} caused this error: {1}", request, e.getMessage());
            log.warn(warningMsg);
            // Error bodies on this endpoint pass through escapeHtml4, so a message containing <b>
            // & x goes out as &lt;b&gt; &amp; x.
            return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        } catch (ApplicationPermissionException e) {
            String warningMsg = MessageFormat.format("Permission validation error. {0} ", e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        } catch (Exception e) {
            // Unexpected failures are logged with the full request and the stack trace, while the
            // client receives only the escaped exception message with the 500.
            String errorMsg = MessageFormat.format("Unable to retrieve data for DocumentActivityReport for this request: {0}", request);
            log.error(errorMsg, e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }


}
