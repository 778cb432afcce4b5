/*
 * Transfer object for a user's signing token, serialized field by field by JAXB and by both
 * Jackson annotation sets. It carries identity and lifetime data (user key, secret key, uuid,
 * created and expiry timestamps, validate flag) along with the otpAuth, digits, period and hashing
 * settings. All fields are nullable wrappers, so an absent JSON property stays null instead of
 * becoming 0 or false. SigningTokenRecordMapper fills a different subset depending on whether the
 * token is built from a stored record or shaped as a first validation response.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class for a Token used for OTP by Workflow
 * for eSignatures
 * Token secret Key can be Persisted in AO
 */
@XmlRootElement(name = "signingToken")
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningToken {

    /**
     * The unique userkey.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String userKey;

    /**
     * The secret token key.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String secretKey;


    /**
     * The timestamp for the point Token was created
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long createdTimestamp;

    /**
     * The unique uuid.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String uuid;


    /**
     * The timestamp for the point Token will be expired
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long expiryTimestamp;

    /**
     * Token has to be validated
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Boolean validate;

    /**
     * This field and the three after it are never read or written by recordToModel or
     * modelToRecord; only modelToFirstValidationResponse copies them.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String otpAuth;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer digits;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer period;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String hashing;

    /**
     * Arguments are positional, and several adjacent ones share a type (userKey and secretKey are
     * both String, digits and period both Integer), so swapping two still compiles; the order must
     * match the field list above.
     */
    public SigningToken(String userKey, String secretKey, Long createdTimestamp, String uuid, Long expiryTimestamp, Boolean validate, String otpAuth,
                        Integer digits, Integer period, String hashing) {
        this.userKey = userKey;
        this.secretKey = secretKey;
        this.createdTimestamp = createdTimestamp;
        this.uuid = uuid;
        this.expiryTimestamp = expiryTimestamp;
        this.validate = validate;
        this.otpAuth = otpAuth;
        this.digits = digits;
        this.period = period;
        this.hashing = hashing;
    }

    /**
     * Jackson builds instances through this empty constructor and then sets each annotated field
     * directly, so any field can remain null when the payload omits it.
     */
    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public SigningToken() {
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    /**
     * Returns a Boolean that may be null, so unboxing it straight to boolean throws a
     * NullPointerException when validate was never set.
     */
    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    public String getOtpAuth() {
        return otpAuth;
    }

    public void setOtpAuth(String otpAuth) {
        this.otpAuth = otpAuth;
    }

    public Integer getDigits() {
        return digits;
    }

    public void setDigits(Integer digits) {
        this.digits = digits;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public String getHashing() {
        return hashing;
    }

    public void setHashing(String hashing) {
        this.hashing = hashing;
    }
}
