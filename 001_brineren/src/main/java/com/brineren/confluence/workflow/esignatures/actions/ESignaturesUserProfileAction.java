/*
 * Backs the e-signatures section of a user's profile. validateToken checks the uuid request
 * parameter against the current user's stored signing token. On a match it marks the token as
 * validated and stores it again. isPermitted shows the page only when the configured credential
 * type is OTP. The service and managers are injected through setters before the action runs.
 */
package com.brineren.confluence.workflow.esignatures.actions;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESignaturesUserProfileAction extends AbstractUserProfileAction {
    private static final Logger log = LoggerFactory.getLogger(ESignaturesUserProfileAction.class);
    /**
     * This is the name of the request parameter that carries the UUID to be compared with the
     * signing token.
     */
    protected static final String UUID = "uuid";

    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    private ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private ESignaturesService eSignaturesService;

    public String view() {
        return SUCCESS;
    }

    /**
     * Objects.equals compares the values with no null check on either side. Only a match changes
     * the stored token. A mismatch returns ERROR and leaves the token as it was.
     */
    public String validateToken() {
        final String uuid = getCurrentRequest().getParameter(UUID);
        ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

        try {
            String userKey = loggedUser.getKey().toString();
            SigningToken signingToken = eSignaturesService.getSigningToken(userKey);
            if (!Objects.equals(signingToken.getUuid(), uuid)) {
                return ERROR;
            }

            signingToken.setValidate(true);
            eSignaturesService.persistTemporarySigningToken(userKey, signingToken);

            return SUCCESS;
        } catch (AESEncryptionException e) {
            log.warn("There has been a problem with decryption process", e);
            eSignaturesService.purgeTemporarySigningToken(loggedUser.getKey().toString());
            return ERROR;
        } catch (Exception e) {
            log.warn("Problem when validating email/UUID values!", e);
            return ERROR;
        }
    }

    public String render(String body) {
        final PageContext context = new PageContext();
        context.pushRenderMode(RenderMode.suppress(1L));
        // wikiStyleRenderer is inherited from the superclass, and a fresh PageContext is used for
        // each call.
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public String getWorkflowLicenseMessageHtml() {
        return this.licenseManager.getLicenseStatus().getMessageHtml();
    }

    public boolean isPermitted() {
        // The configured credential value is compared with the OTP value, so any other credential
        // type hides this page.
        return eSignaturesConfigurationManager.getESignaturesCredentials().equals(ESignatureCredentials.Credentials.OTP.getValue());
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

    public void seteSignaturesConfigurationManager(ESignaturesConfigurationManager eSignaturesConfigurationManager) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
    }

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }

    public void seteSignaturesService(ESignaturesService eSignaturesService) {
        this.eSignaturesService = eSignaturesService;
    }

    @Override
    protected HttpServletRequest getCurrentRequest() {
        return super.getCurrentRequest();
    }
}
