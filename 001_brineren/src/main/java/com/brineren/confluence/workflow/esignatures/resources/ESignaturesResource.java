/*
 * Exposes admin endpoints under /admin/esignatures to read and set the e-signature credentials
 * option, purge a user's signing token and change a token's expiry. Each endpoint wraps its work
 * in the base RestCommand, so the class-level edition annotations (passing if either app is
 * active) and the ADMINISTER permission are checked before doExecute. Every successful path ends
 * in getESignatureCredentialsResponse, which returns the current credentials setting with the
 * per-user e-signature data, or 404 when no setting is stored. Input checks done before the
 * command return 400 ahead of any permission check.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.confluence.workflow.esignatures.validator.ESignatureValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.model.RestESignatures;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/admin/esignatures")
@Produces({MediaType.APPLICATION_JSON})
public class ESignaturesResource extends AbstractRestESignaturesResource {
    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final ESignaturesService eSignaturesService;
    private final ESignatureValidator validator;

    // No-argument path: the base constructor fetches its managers from the container, and this one
    // fetches the service, configuration manager, user accessor and i18n bean the same way.
    @Inject
    public ESignaturesResource() {
        this.eSignaturesService = PluginContainerManager.getComponent(ESignaturesService.class);
        this.eSignaturesConfigurationManager = PluginContainerManager.getComponent(ESignaturesConfigurationManager.class);
        final TOTPHelper totpHelper = new TOTPHelper();
        // Each instance builds its own TOTPHelper and validator rather than taking them from the
        // container.
        this.validator = new ESignatureValidator(totpHelper, PluginContainerManager.getComponent(UserAccessor.class), PluginContainerManager.getComponent(ComalaI18nBean.class));
    }

    @Autowired
    public ESignaturesResource(ESignaturesConfigurationManager eSignaturesConfigurationManager, WorkflowsFeatureManager workflowsFeatureManager,
                               @ComponentImport PermissionManager permissionManager, ESignaturesService eSignaturesService, @ComponentImport UserAccessor userAccessor, ComalaI18nBean comalaI18nBean) {
        // Passes the injected managers to the base so RestCommand validation uses them.
        super(permissionManager, workflowsFeatureManager);
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        TOTPHelper totpHelper = new TOTPHelper();
        this.validator = new ESignatureValidator(totpHelper, userAccessor, comalaI18nBean);
    }

    @GET
    @PermissionRequired({"ADMINISTER"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCredentials() {
        // getValidationTarget is not overridden, so ADMINISTER is checked against the application.
        return new RestCommand() {
            @Override
            public Response doExecute() {
                return getESignatureCredentialsResponse();
            }

        }.execute();
    }
    
    @ReadOnlyAccessAllowed
    @POST
    @PermissionRequired({"ADMINISTER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveCredentials(final ESignatureCredentials credentials) {

        return new RestCommand() {
            @Override
            public Response doExecute() {
                // The body null-check sits inside doExecute, so a caller without ADMINISTER gets
                // 403 or 404 before an empty body would give 400.
                if (credentials == null || credentials.getCredentials() == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                // Stores the enum's string value; the response then reads it back from the
                // configuration manager.
                eSignaturesConfigurationManager.setESignaturesCredentials(credentials.getCredentials().getValue());
                return getESignatureCredentialsResponse();
            }
        }.execute();

    }

    @ReadOnlyAccessAllowed
    @DELETE
    @PermissionRequired({"ADMINISTER"})
    @Path("/{userKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "User ESingnature data is deleted"),
            @ApiResponse(code = 403, message = "User is not administrator"),
            @ApiResponse(code = 404, message = "Cannot find credentials type after deleting the user data"),
            @ApiResponse(code = 400, message = "Blank or empty user key")
    })
    public Response deleteSigningToken(@PathParam("userKey") String userKey) {
        // Runs before RestCommand, so an invalid key gets 400 with the validator's JSON error even
        // for callers who would fail the permission check.
        if (!validator.isUserValid(userKey)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }

        return new RestCommand() {
            @Override
            public Response doExecute() {
                // After purging, the response lists the current user e-signature data alongside
                // the credentials setting.
                eSignaturesService.purgeSigningToken(userKey);
                return getESignatureCredentialsResponse();
            }
        }.execute();
    }

    @ReadOnlyAccessAllowed
    @PUT
    @PermissionRequired({"ADMINISTER"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "User ESingnature data is deleted"),
            @ApiResponse(code = 403, message = "User is not administrator"),
            @ApiResponse(code = 404, message = "Cannot find credentials type after deleting the user data")
    })
    public Response updateTokenExpiryTimeStamp(final TokenExpiryDateUpdateRequest tokenExpiryDateUpdateRequest) {
        // Same ordering as delete: request validation precedes the edition and permission checks.
        if (validator.isInvalidUpdateRequest(tokenExpiryDateUpdateRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }

        return new RestCommand() {
            @Override
            public Response doExecute() {
                // Only the user key and expiry timestamp are copied from the request into a fresh
                // registry passed to the service.
                SigningTokenRegistry registry = new SigningTokenRegistry();
                registry.setUserKey(tokenExpiryDateUpdateRequest.getUserKey());
                registry.setExpiryTimestamp(tokenExpiryDateUpdateRequest.getExpiryDate());
                eSignaturesService.updateSigningTokeRecord(registry);

                return getESignatureCredentialsResponse();
            }
        }.execute();
    }


    private Response getESignatureCredentialsResponse() {
        // A null setting produces 404 with no body, even after a successful update or purge.
        final String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
        if (credentials != null) {
            return buildRestESignatures(credentials);
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Protected so subclasses can change the body; it wraps the credentials string and the data
    // from getUserESignatureData in a 200 JSON response.
    protected Response buildRestESignatures(String credentials) {
        final RestESignatures restESignatures = new RestESignatures(credentials);
        restESignatures.setUserEsignatureData(eSignaturesService.getUserESignatureData());
        return Response.ok().entity(restESignatures).type(MediaType.APPLICATION_JSON).build();
    }
}
