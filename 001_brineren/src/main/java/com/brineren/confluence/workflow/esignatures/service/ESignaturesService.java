/*
 * Service over each user's signing tokens, both the temporary one kept during setup and the
 * lasting signing record. Promoting a pending token, as the OTP resource does, means purging the
 * old record, persisting the token and then purging the temporary copy, in that order.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;

import java.io.IOException;
import java.util.List;

/**
 * The users' one-time-password signing tokens: the pending one while a user sets signing up, and
 * the confirmed record afterwards.
 */
public interface ESignaturesService {

    /**
     * The OTP resource returns this object as JSON for its GET and after a confirmation.
     */
    SigningTokenStatus getSigningTokenStatus(String userKey) throws Exception;

    SigningToken createSigningToken(String userKey) throws Exception;

    SigningToken getSigningToken(String userKey) throws IOException, AESEncryptionException;

    BaseSigningTokenRecord getSigningTokenRecord(String userKey) throws AESEncryptionException;

    /**
     * Takes no user key, so the owner comes from the token itself.
     */
    void persistSigningToken(SigningToken token) throws AESEncryptionException;

    void persistTemporarySigningToken(String userKey, SigningToken token) throws Exception;

    List<UserEsignatureData> getUserESignatureData();

    void purgeSigningToken(String userKey);

    void updateSigningTokeRecord(SigningTokenRegistry tokenRegistry);

    void purgeTemporarySigningToken(String userKey);
}
