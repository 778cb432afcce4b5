/*
 * Checks signer credentials against the user signed in on the current thread. checkUserCredential
 * compares a given name with that user's name, ignoring case. checkPasswordCredential picks a
 * check from the configured e-signature mode. In Confluence mode it authenticates the name and
 * password through UserAccessor. In OTP mode it loads the user's signing token record, validates
 * the code against the record's secret key and saves the outcome as cleared or increased failed
 * attempts. Any other mode, a blank password, or no signed-in user gives false.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.contracts.CredentialManager;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.workflow.WorkflowException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalCredentialManager implements CredentialManager {

    private static final Logger log = LoggerFactory.getLogger(ApprovalCredentialManager.class);

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final ESignaturesService eSignaturesService;
    private final UserAccessor userAccessor;
    private final ComalaI18nBean comalaI18nBean;

    public ApprovalCredentialManager(ESignaturesConfigurationManager eSignaturesConfigurationManager,
            ESignaturesService eSignaturesService,
            @ComponentImport UserAccessor userAccessor,
            ComalaI18nBean comalaI18nBean) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        this.userAccessor = userAccessor;
        this.comalaI18nBean = comalaI18nBean;
    }

    public boolean checkUserCredential(String user)
    {
        // A null or blank name is never accepted; "Admin" against a signed-in "admin" is accepted.
        if (StringUtils.isNotBlank(user)) {
            return user.equalsIgnoreCase(AuthenticatedUserThreadLocal.getUsername());
        }

        return false;
    }

    public boolean checkPasswordCredential(String password) throws WorkflowException
    {
        String userName = AuthenticatedUserThreadLocal.getUsername();
        // With no signed-in user the name is blank, so no check runs and false is returned without
        // touching a token record.
        if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
            String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();

            // The configured mode string is compared with the value of each enum constant; a mode
            // that matches neither falls through to false.
            if (credentials.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())) {
            	// userAccessor.authenticate may leave AuthenticatedUserThreadLocal set to null,
        		// thus set back current user just before we exit the block
            	ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();
                try {
					return userAccessor.authenticate(userName, password);
				} finally {
					// Runs whether authenticate returns or throws, and a non-null user left by
					// authenticate is kept.
					if (AuthenticatedUserThreadLocal.get() == null) {
						log.debug("AWP-8483: AuthenticatedUser is null after userAccessor.authenticate");
						AuthenticatedUserThreadLocal.set(authenticatedUser);
					}
				}
            } else if (credentials.equals(ESignatureCredentials.Credentials.OTP.getValue())) {
                BaseSigningTokenRecord baseSigningTokenRecord = getSigningTokenRecordApproval();

                // Without a record there is nothing to validate against or count the attempt on,
                // so false is returned directly.
                if(baseSigningTokenRecord == null){
                    return false;
                }

                TOTPHelper totpHelper = new TOTPHelper();
                boolean valid = totpHelper.isValid(baseSigningTokenRecord.getSecretKey(), password);
                // The result is saved before it is returned, so each OTP attempt changes the
                // record's failed-attempt count: it is cleared on success or increased on failure.
                updateSigningTokenRecord(valid, baseSigningTokenRecord);
                return valid;
            }
        }

        return false;
    }

    /**
     * Maps the stored record to a registry, clears or increments its failed attempts, and saves
     * it. A save failure is logged and swallowed, so the credential result still reaches the
     * caller.
     */
    private void updateSigningTokenRecord(boolean isValidCredential, BaseSigningTokenRecord baseSigningTokenRecord){
        SigningTokenRegistry signingTokenRegistry = SigningTokenRecordMapper.recordToSigningTokenRegistry(baseSigningTokenRecord);

        if(isValidCredential){
            signingTokenRegistry.clearFailedAttempts();
        } else {
            signingTokenRegistry.updateFailedAttempts();
        }
        try {
            eSignaturesService.updateSigningTokeRecord(signingTokenRegistry);
        } catch (Exception e){
            log.error("Could not update signing record when checking approval credentials! id : {}",
                baseSigningTokenRecord.getId(), e);
        }
    }

    private BaseSigningTokenRecord getSigningTokenRecordApproval() throws WorkflowException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try {
            // The record is looked up by the string form of the thread user's key.
            return eSignaturesService.getSigningTokenRecord(user.getKey().getStringValue());
        }catch (AESEncryptionException ex){
            log.error("Error parsing user OTP secret key, removing key for user: " + user.getKey().getStringValue());
            // remove the signing record that can no longer be decrypted
            eSignaturesService.purgeSigningToken(user.getKey().getStringValue());
            String errorMessage = comalaI18nBean.getText("brineren.esignatures.signing.otp.error.encryption");
            // The WorkflowException carries localized text and propagates out of
            // checkPasswordCredential, so the caller gets an error instead of a false result.
            throw new WorkflowException(errorMessage);
        }
    }
}
