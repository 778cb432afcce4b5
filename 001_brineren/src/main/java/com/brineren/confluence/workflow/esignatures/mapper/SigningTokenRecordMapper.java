/*
 * Static conversions between token records (BaseSigningTokenRecord, built here as
 * SigningTokenRecordImpl), the SigningToken transfer model and the SigningTokenRegistry
 * attempt-tracking model. Each method creates a fresh target and copies a fixed subset of fields
 * when the source is non-null. Otherwise it returns the empty target, so callers never receive
 * null. Token conversions carry timestamps and keys, while registry conversions carry id, expiry,
 * last success and failed attempts.
 */
package com.brineren.confluence.workflow.esignatures.mapper;

import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRecordImpl;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;

public class SigningTokenRecordMapper {

    /**
     * Only the created and expiry timestamps are copied, so user key, secret key and the other
     * token fields stay null in the result.
     */
    public static SigningToken recordToModel(BaseSigningTokenRecord record){
        SigningToken result = new SigningToken();
        if(record != null){
            result.setCreatedTimestamp(record.getCreatedTimestamp());
            result.setExpiryTimestamp(record.getExpiryTimestamp());
        }
        return result;
    }

    /**
     * The id, lastSuccess and failedAttempts values stay null on the new record, since only the
     * four token fields are copied.
     */
    public static BaseSigningTokenRecord modelToRecord(SigningToken model) {
        BaseSigningTokenRecord result = new SigningTokenRecordImpl();
        if(model != null) {
            result.setCreatedTimestamp(model.getCreatedTimestamp());
            result.setExpiryTimestamp(model.getExpiryTimestamp());
            result.setSecretKey(model.getSecretKey());
            result.setUserKey(model.getUserKey());
        }
        return result;
    }

    /**
     * Builds a token holding just the secret key and the otpAuth, digits, period and hashing
     * settings; userKey, timestamps, uuid and validate are left null.
     */
    public static SigningToken modelToFirstValidationResponse(SigningToken model) {
        SigningToken response = new SigningToken();
        if(model != null) {
            response.setSecretKey(model.getSecretKey());
            response.setOtpAuth(model.getOtpAuth());
            response.setDigits(model.getDigits());
            response.setPeriod(model.getPeriod());
            response.setHashing(model.getHashing());
        }
        return response;
    }

    public static SigningTokenRegistry recordToSigningTokenRegistry(BaseSigningTokenRecord record){
        SigningTokenRegistry result = new SigningTokenRegistry();
        if(record != null){
            result.setLastSuccess(record.getLastSuccess());
            result.setId(record.getId());
            result.setExpiryTimestamp(record.getExpiryTimestamp());
            result.setFailedAttempts(record.getFailedAttempts());
            result.setUserKey(record.getUserKey());
        }
        return result;
    }

    /**
     * Copies back exactly the five fields that recordToSigningTokenRegistry reads, so a registry
     * converted to a record and back keeps its id, user key, expiry, last success and failed
     * attempts.
     */
    public static BaseSigningTokenRecord signingTokenRegistryToRecord(SigningTokenRegistry registry) {
        BaseSigningTokenRecord result = new SigningTokenRecordImpl();
        if(registry != null){
            result.setLastSuccess(registry.getLastSuccess());
            result.setId(registry.getId());
            result.setExpiryTimestamp(registry.getExpiryTimestamp());
            result.setFailedAttempts(registry.getFailedAttempts());
            result.setUserKey(registry.getUserKey());
        }
        return result;
    }
}
