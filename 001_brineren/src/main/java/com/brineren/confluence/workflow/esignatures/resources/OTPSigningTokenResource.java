/*
 * REST endpoints under /esignatures/otp that act for the signed-in user, each running its body
 * inside a RestCommand. A user first posts to create a pending token, which the service keeps
 * until its e-mailed link is followed. The user then puts a code from the authenticator app; the
 * put checks both the link and the code, stamps a validity span and swaps the pending token in as
 * the user's signing record. The get returns the service's current status for the user.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.resources.model.RestOTPCode;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;

import java.time.ZonedDateTime;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The signed-in user's one-time-password signing token, in OTP mode only: its setup status, a new
 * token (the validation link goes out by e-mail), and the confirmation with a code of the user's
 * authenticator app once the link has been followed, which makes it the user's signing record.
 */
@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/esignatures/otp")
@Produces({MediaType.APPLICATION_JSON})
public class OTPSigningTokenResource extends AbstractRestOTPResource {

    /**
     * How long a confirmed signing record stays valid; the admin may change its expiry.
     */
    private static final int SIGNING_RECORD_VALIDITY_DAYS = 365;

    private final ESignaturesService eSignaturesService;
    private final TOTPHelper totpHelper;

    public OTPSigningTokenResource(@ComponentImport PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager,
                                   ESignaturesConfigurationManager eSignaturesConfigurationManager, ComalaI18nBean comalaI18nBean,
                                   ESignaturesService eSignaturesService) {
        super(permissionManager, workflowsFeatureManager, eSignaturesConfigurationManager, comalaI18nBean);
        this.eSignaturesService = eSignaturesService;
        // Made here rather than injected, one per resource instance. It only checks codes against
        // the pending token's secret.
        this.totpHelper = new TOTPHelper();
    }

    @GET
    public Response getStatus() {
        return new RestCommand() {
            @Override
            public Response doExecute() throws Exception {
                return Response.ok(eSignaturesService.getSigningTokenStatus(currentUserKey())).build();
            }
        }.execute();
    }

    @ReadOnlyAccessAllowed
    @POST
    public Response createSigningToken() {
        return new RestCommand() {
            @Override
            public Response doExecute() throws Exception {
                // The token returned is not sent back; the answer carries only a status.
                eSignaturesService.createSigningToken(currentUserKey());
                // the token just created waits for its e-mailed link; a status read would drop it beside a live record
                SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
                signingTokenStatus.setStatus(SigningTokenStatus.Status.EMAIL_SENT);
                return Response.ok(signingTokenStatus).build();
            }
        }.execute();
    }

    /**
     * The pending token becomes the user's signing record (replacing an earlier one) when its link
     * has been followed and the code fits its secret; otherwise 400.
     */
    @ReadOnlyAccessAllowed
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response confirmSigningToken(final RestOTPCode code) {
        return new RestCommand() {
            @Override
            public Response doExecute() throws Exception {
                String userKey = currentUserKey();
                SigningToken signingToken = eSignaturesService.getSigningToken(userKey);
                // getValidate must be exactly Boolean.TRUE. Null and false, as for a token whose
                // link was not followed yet, both give the not-validated error.
                if (signingToken == null || !Boolean.TRUE.equals(signingToken.getValidate())) {
                    return badRequest("brineren.esignatures.signing.otp.error.notvalidated");
                }
                // A null body or a blank code is refused before the helper is called, so the
                // helper never gets a missing code.
                if (code == null || StringUtils.isBlank(code.getCode()) || !totpHelper.isValid(signingToken.getSecretKey(), code.getCode())) {
                    return badRequest("brineren.esignatures.signing.otp.error.code");
                }
                // Both timestamps come from one now, so creation and expiry are 365 calendar days
                // apart. plusDays on a ZonedDateTime keeps the wall-clock time, so across a
                // daylight-saving change the span in milliseconds is 365 days plus or minus an
                // hour.
                ZonedDateTime now = ZonedDateTime.now();
                signingToken.setCreatedTimestamp(now.toInstant().toEpochMilli());
                signingToken.setExpiryTimestamp(now.plusDays(SIGNING_RECORD_VALIDITY_DAYS).toInstant().toEpochMilli());
                // The earlier record is purged before the new one is written, and the pending
                // token is dropped last. If persisting throws, that last step is not reached and
                // the pending token stays for another attempt.
                eSignaturesService.purgeSigningToken(userKey);
                eSignaturesService.persistSigningToken(signingToken);
                eSignaturesService.purgeTemporarySigningToken(userKey);
                // The status is read after the swap, so it reflects the new record.
                return Response.ok(eSignaturesService.getSigningTokenStatus(userKey)).build();
            }
        }.execute();
    }

    private static String currentUserKey() {
        // Key of the user bound to the request thread, as a string; all three handlers act only
        // for this user.
        return AuthenticatedUserThreadLocal.get().getKey().getStringValue();
    }

    // Same JSON shape as ESignatureValidator's errors: status 400 and a message looked up by key
    // through comalaI18nBean.
    private Response badRequest(String messageKey) {
        JSONObject error = new JSONObject();
        error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
        error.put("message", comalaI18nBean.getText(messageKey));
        return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
    }
}
