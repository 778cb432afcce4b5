/*
 * Manages a user's one-time-password signing setup across two stores. While enrollment is in
 * progress, a temporary JSON token is kept as a text property on the user's personal information.
 * Once confirmed, a permanent record is held through the signing-token accessor.
 * createSigningToken makes a TOTP secret, stores it temporarily with a 15-minute expiry and
 * publishes a config-requested event. getSigningTokenStatus then checks both stores to report
 * NONE, EMAIL_SENT, TOKEN_VALIDATION or SUCCESS, clearing expired data as it goes. Secrets are
 * AES-encrypted with the server id before persistSigningToken or persistTemporarySigningToken
 * writes them, and that encryption changes the passed token in place.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.encryption.AESEncryption;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.accesor.SigningTokenRecordAccessor;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.events.OneTimePasswordSigningConfigRequested;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.model.TOTPModel;
import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ESignaturesServiceImpl implements ESignaturesService {

    private static final Logger log = LoggerFactory.getLogger(ESignaturesServiceImpl.class);

    private final SigningTokenRecordAccessor signingTokenRecordAccessor;

    private final ComalaPropertiesSetManager contentPropertyManager;

    private final PersonalInformationManager personalInformationManager;

    private final UserAccessor userAccessor;

    private final EventPublisher eventPublisher;

    private final WorkflowConfigurationManager workflowConfigurationManager;

    private final SystemInformationService systemInformationService;

    private final TOTPHelper totpHelper;

    /**
     * Key of the text property that holds the temporary token JSON; the get, persist, purge, reset
     * and final-state paths all read or remove this same property.
     */
    public static final String SIGNING_TOKEN_PROPERTY = "com.brineren.esignatures.signing";

    public ESignaturesServiceImpl(SigningTokenRecordAccessor signingTokenRecordAccessor,
                                  ComalaPropertiesSetManager contentPropertyManager,
                                  PersonalInformationManager personalInformationManager,
                                  EventPublisher eventPublisher, UserAccessor userAccessor,
                                  WorkflowConfigurationManager workflowConfigurationManager,
                                  SystemInformationService systemInformationService) {
        this.signingTokenRecordAccessor = signingTokenRecordAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.systemInformationService = systemInformationService;
        // The helper is built here rather than injected; its settings are static constants, so one
        // instance serves every call.
        totpHelper = new TOTPHelper();
    }

    /**
     * The permanent record is checked first and wins over any temporary token. The record read
     * here is not decrypted, so the SUCCESS state maps the stored secret as it is.
     */
    @Override
    public SigningTokenStatus getSigningTokenStatus(String userKey) throws Exception {
        BaseSigningTokenRecord baseSigningTokenRecord = signingTokenRecordAccessor.get(userKey);

        // If we didn't found any record in db we check if there is an intent ongoing
        if (baseSigningTokenRecord == null) {
            // get possible signing token in user properties
            SigningToken signingToken = this.getSigningToken(userKey);
            // if there is no signing token we return the initial setup state
            if (signingToken == null) {
                return initSigningSetupState();
            }
            // check if possible ongoing process is expired
            if (TimerUtils.isDateExpired(signingToken.getExpiryTimestamp())) {
                // An expired setup attempt drops the temporary property and reports NONE, so the
                // user must start enrollment again.
                return resetSigningTokenSetup(userKey);
            }
            // if we have a signing token it means we are on validation process of the email or error during the creation process
            // so we return it to the controller to handle it
            return userEmailValidationState(signingToken);
        } else {
            // If we have found a record in db we reset it when expired, otherwise return the active state
            if (TimerUtils.isDateExpired(baseSigningTokenRecord.getExpiryTimestamp())) {
                // The database record is deleted before the reset so that the next call finds
                // neither store and lands in the NONE branch.
                this.purgeSigningToken(userKey);
                return resetSigningTokenSetup(userKey);
            }
            return finalSigningSetupState(baseSigningTokenRecord);
        }
    }

    /**
     * The token's expiry is its creation time plus 15 minutes, so a token created at 10:00 expires
     * at 10:15 in epoch millis, and the validate flag starts FALSE, giving EMAIL_SENT.
     * persistTemporarySigningToken encrypts this same instance in place, so the returned token and
     * the published event both carry the encrypted secret and otpauth.
     */
    @Override
    public SigningToken createSigningToken(String userKey) throws Exception {
        // Generate a new secret and format it into OTPAuth URI
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        // The TOTP label is the user's email and the issuer is the workflow version name, both
        // placed into the otpauth URI.
        TOTPModel totpModel = totpHelper.generateSecret(
                confluenceUser.getEmail(), workflowConfigurationManager.getWorkflowVersionName());

        // Create a SigningToken instance, persist it in user properties and publish a config requested event
        ZonedDateTime dateTime = LocalDateTime.now().atZone(ZoneId.systemDefault());
        // Arguments in order: user key, plain secret, creation millis, random UUID, expiry millis,
        // validate flag, otpauth URI, digits, period and algorithm name.
        SigningToken signingToken = new SigningToken(
                userKey,
                totpModel.getSecret(),
                dateTime.toInstant().toEpochMilli(),
                UUID.randomUUID().toString(),
                dateTime.plusMinutes(15).toInstant().toEpochMilli(),
                Boolean.FALSE,
                totpModel.getOtpauth(),
                totpModel.getDigits(),
                totpModel.getPeriod(),
                totpModel.getAlgorithm().getFriendlyName());
        persistTemporarySigningToken(userKey, signingToken);
        eventPublisher.publish(new OneTimePasswordSigningConfigRequested(this, signingToken));
        return signingToken;
    }

    /**
     * Returns null when the property is absent. Otherwise it deserializes the JSON and decrypts
     * the secret in both the secretKey field and the otpauth URI. getOrCreatePersonalInformation
     * may create the user's personal information on first access.
     */
    @Override
    public SigningToken getSigningToken(String userKey) throws IOException, AESEncryptionException {
        SigningToken signingToken = null;
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        String signingTokenJson = contentPropertyManager.getTextProperty(pi, SIGNING_TOKEN_PROPERTY);
        if (signingTokenJson != null) {
            ObjectMapper mapper = new ObjectMapper();
            signingToken = mapper.readValue(signingTokenJson, SigningToken.class);
            this.decryptSecretKeyContent(signingToken);
        }
        return signingToken;
    }

    /**
     * Returns null when no record exists for the user; otherwise returns the record with its
     * secret key decrypted in place.
     */
    @Override
    public BaseSigningTokenRecord getSigningTokenRecord(String userKey) throws AESEncryptionException {
        BaseSigningTokenRecord baseSigningTokenRecord = signingTokenRecordAccessor.get(userKey);
        if (baseSigningTokenRecord != null) {
            this.decryptSecretKeyRecord(baseSigningTokenRecord);
        }
        return baseSigningTokenRecord;
    }

    /**
     * The token is encrypted in place before mapping, so after this call the caller's token holds
     * the ciphertext rather than the plain secret.
     */
    @Override
    public void persistSigningToken(SigningToken token) throws AESEncryptionException {
        this.encryptSecretKeyContent(token);
        BaseSigningTokenRecord baseSigningTokenRecord = SigningTokenRecordMapper.modelToRecord(token);
        signingTokenRecordAccessor.save(baseSigningTokenRecord);
    }

    @Override
    public void persistTemporarySigningToken(String userKey, SigningToken token) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Serialization happens after in-place encryption, so the stored JSON contains only the
        // encrypted secret; any earlier property value is overwritten.
        String signing = mapper.writeValueAsString(this.encryptSecretKeyContent(token));
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.setTextProperty(pi, SIGNING_TOKEN_PROPERTY, signing);
    }

    /**
     * Builds one summary per stored record; the nulls that recordToUserEsignatureData returns for
     * null records are filtered out.
     */
    @Override
    public List<UserEsignatureData> getUserESignatureData() {
        List<BaseSigningTokenRecord> allTokenRecords = signingTokenRecordAccessor.getAll();
        return allTokenRecords
                .stream()
                .map(this::recordToUserEsignatureData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Deletes the database record matching the user key; the temporary property is left untouched.
     */
    @Override
    public void purgeSigningToken(String userKey) {
        SigningRecordDeleteCriteria deleteCriteria = new SigningRecordDeleteCriteria();
        deleteCriteria.setUserKey(userKey);
        signingTokenRecordAccessor.delete(deleteCriteria);
    }

    @Override
    public void updateSigningTokeRecord(SigningTokenRegistry tokenRegistry) {
        // The registry is mapped and updated directly, with no encryption step, unlike
        // persistSigningToken.
        BaseSigningTokenRecord record = SigningTokenRecordMapper.signingTokenRegistryToRecord(tokenRegistry);
        signingTokenRecordAccessor.update(record);
    }

    @Override
    public void purgeTemporarySigningToken(String userKey) {
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
    }

    /*----------------- PRIVATE ------------------*/

    private SigningTokenStatus resetSigningTokenSetup(String userKey) {
        // Clears only the temporary property and reports NONE with no token; any database record
        // is left for the caller to purge.
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
        signingTokenStatus.setStatus(SigningTokenStatus.Status.NONE);
        signingTokenStatus.setSigningToken(null);
        return signingTokenStatus;
    }

    private SigningTokenStatus userEmailValidationState(SigningToken signingToken) {
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        // Until the flag is set, the status hides the token. Once set, the status exposes the
        // mapped first-validation response so the user can enter a code.
        if (!signingToken.getValidate()) {
            signingTokenStatus.setStatus(SigningTokenStatus.Status.EMAIL_SENT);
            signingTokenStatus.setSigningToken(null);
        } else {
            signingTokenStatus.setStatus(SigningTokenStatus.Status.TOKEN_VALIDATION);
            signingTokenStatus.setSigningToken(SigningTokenRecordMapper.modelToFirstValidationResponse(signingToken));
        }
        return signingTokenStatus;
    }

    private SigningTokenStatus initSigningSetupState() {
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        signingTokenStatus.setStatus(SigningTokenStatus.Status.NONE);
        signingTokenStatus.setSigningToken(null);
        return signingTokenStatus;
    }

    /**
     * Besides building the SUCCESS state, this removes any leftover temporary property, because a
     * confirmed record makes it obsolete.
     */
    private SigningTokenStatus finalSigningSetupState(BaseSigningTokenRecord baseSigningTokenRecord) {
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        signingTokenStatus.setStatus(SigningTokenStatus.Status.SUCCESS);
        signingTokenStatus.setSigningToken(SigningTokenRecordMapper.recordToModel(baseSigningTokenRecord));
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(baseSigningTokenRecord.getUserKey()));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
        return signingTokenStatus;
    }

    private UserEsignatureData recordToUserEsignatureData(BaseSigningTokenRecord record) {
        if (record != null) {
            UserEsignatureData response = new UserEsignatureData();
            // A failure to look up the user or their picture is only logged; name and image stay
            // unset, but key, dates and attempts are still filled.
            try {
                UserKey userKey = new UserKey(record.getUserKey());
                ConfluenceUser user = userAccessor.getUserByKey(userKey);
                ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(user);
                response.setUserName(user.getFullName());
                response.setUserImage(userProfilePicture.getUriReference());
            } catch (Exception e) {
                log.warn("There has been an error retrieving user {}", record.getUserKey(), e);
            }
            response.setUserKey(record.getUserKey());
            response.setLastAttempt(record.getLastSuccess());
            response.setCreationDate(record.getCreatedTimestamp());
            // A missing failed-attempts count is reported as 0.
            response.setFailedAttempts(record.getFailedAttempts() == null ? 0 : record.getFailedAttempts());
            response.setExpirationDate(record.getExpiryTimestamp());
            return response;
        }
        return null;
    }

    /**
     * Encrypts with the Confluence server id as the key. It then swaps the plain secret inside
     * otpauth, found between "secret=" and "&issuer", for the ciphertext, so
     * "...secret=ABC&issuer=..." becomes "...secret=<cipher>&issuer=...". String.replace swaps
     * every occurrence of that substring in the URI.
     */
    private SigningToken encryptSecretKeyContent(SigningToken signingToken) throws AESEncryptionException {
        String encryptedSecretKey = AESEncryption.encrypt(
                signingToken.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        signingToken.setSecretKey(encryptedSecretKey);
        signingToken.setOtpAuth(
                signingToken.getOtpAuth().replace(
                        StringUtils.substringBetween(signingToken.getOtpAuth(), "secret=", "&issuer"), encryptedSecretKey));
        return signingToken;
    }

    /**
     * Mirror of encryptSecretKeyContent: decrypts with the same server id and puts the plain
     * secret back into both the field and the otpauth URI.
     */
    private SigningToken decryptSecretKeyContent(SigningToken signingToken) throws AESEncryptionException {
        String decryptedSecretKey = AESEncryption.decrypt(
                signingToken.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        signingToken.setSecretKey(decryptedSecretKey);
        signingToken.setOtpAuth(
                signingToken.getOtpAuth().replace(
                        StringUtils.substringBetween(signingToken.getOtpAuth(), "secret=", "&issuer"), decryptedSecretKey));
        return signingToken;
    }

    /**
     * Records carry no otpauth URI here, so only the secretKey field is decrypted.
     */
    private BaseSigningTokenRecord decryptSecretKeyRecord(BaseSigningTokenRecord baseSigningTokenRecord) throws AESEncryptionException {
        String decryptedSecretKey = AESEncryption.decrypt(
                baseSigningTokenRecord.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        baseSigningTokenRecord.setSecretKey(decryptedSecretKey);
        return baseSigningTokenRecord;
    }
}
