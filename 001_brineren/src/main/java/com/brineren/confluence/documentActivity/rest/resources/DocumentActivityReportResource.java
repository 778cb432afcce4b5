/*
 * Exposes one POST endpoint that returns a document-activity report for the pages named in the
 * request scope. Each call runs the input checks, then a page permission check, then the service
 * query. Failures map to HTTP statuses: IllegalArgumentException to 400,
 * ApplicationPermissionException to 403 and anything else to 500, each with the exception message
 * as the body. The two constructors differ only in where the service and the permission validator
 * come from; the request validator is always created locally.
 */
package com.brineren.confluence.documentActivity.rest.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.documentActivity.rest.model.DocumentActivityReportRequest;
import com.brineren.confluence.documentActivity.rest.validator.RequestValidator;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.validators.PermissionValidator;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/report/documentactivities")
@Produces("application/json")
public class DocumentActivityReportResource {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityReportResource.class);

    private final DocumentActivityService documentActivityService;

    private final RequestValidator requestValidator;

    private final PermissionValidator permissionValidator;

    /**
     * Container path that fetches the service, and the bean named permissionValidator, from
     * PluginContainerManager when the resource is constructed.
     */
    @Inject
    public DocumentActivityReportResource() {
        this.documentActivityService = PluginContainerManager.getComponent(DocumentActivityService.class);
        this.requestValidator = new RequestValidator();
        this.permissionValidator = PluginContainerManager.getComponent("permissionValidator", PermissionValidator.class);
    }

    /**
     * Spring wiring path, where the qualifier selects the same permissionValidator bean that the
     * no-args constructor looks up by name.
     */
    @Autowired
    public DocumentActivityReportResource(DocumentActivityService documentActivityService,
                                          @Qualifier("permissionValidator") PermissionValidator permissionValidator) {
        this.documentActivityService = documentActivityService;
        this.requestValidator = new RequestValidator();
        this.permissionValidator = permissionValidator;
    }

    @POST
    @WorkflowVisibilityPermissionsRequired
    @ReadOnlyAccessAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/json")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Activities were queried successfully"),
            @ApiResponse(code = 400, message = "Validation error of the input body"),
            @ApiResponse(code = 401, message = "Client is not authenticated"),
            @ApiResponse(code = 403, message = "User has not workflow visibility permissions"),
            @ApiResponse(code = 500, message = "Exception when trying to retrieve data for DocumentActivity")
    })
    public Response getReportForPage(DocumentActivityReportRequest request) {
        // The input checks run first. validatePages reads request.getFilters().getScope(), so if
        // filters or scope were still null at that point, the resulting NullPointerException would
        // end in the generic catch as a 500 rather than a 400.
        try {
            requestValidator.validateTarget(request);
            requestValidator.validatePages(request.getFilters().getScope());

            // An anonymous subclass is created only so getAllAnnotations can be called. Its result
            // goes, with the scope's page ids, to the permission check, and an
            // ApplicationPermissionException from that check becomes a 403 below.
            Collection<Annotation> allAnnotations = new PermissionValidator.AnnotationGetterCommand() {}.getAllAnnotations();
            permissionValidator.validatePages(allAnnotations, request.getFilters().getScope().getPageIds());

            DocumentActivityResult result = documentActivityService.get(request.toQuery());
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

}
