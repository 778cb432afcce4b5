/*
 * In-memory implementation of BaseSigningTokenRecord that SigningTokenRecordMapper creates
 * whenever it needs a record to return. It holds the token's user key, secret key, and created and
 * expiry timestamps. It also holds the login-tracking values lastSuccess and failedAttempts, plus
 * an id that JAXB skips. Every accessor simply reads or writes its field, so the object is mutable
 * and applies no validation.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * XmlAccessType.FIELD makes JAXB bind the private fields themselves, and the XmlTransient on id
 * keeps the identifier out of XML while the other six fields are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningTokenRecordImpl implements BaseSigningTokenRecord{

    /**
     * Identifier of the record.
     */
    @XmlTransient
    private Long id;

    /**
     * The unique userkey.
     */
    private String userKey;

    /**
     * The secret token key to persist in AO
     */
    private String secretKey;

    /**
     * The timestamp for the point Token was created
     */
    private Long createdTimestamp;


    /**
     * The timestamp for the point Token will be expired
     */
    private Long expiryTimestamp;

    /**
     * The timestamp for the last success login
     */
    private Long lastSuccess;

    /**
     * The failed Attempts of login
     */
    private Integer failedAttempts;

    /**
     * Leaves every field null, including id; the mapper then sets only the fields it copies, so
     * uncopied values remain null.
     */
    public SigningTokenRecordImpl(){
    }

    /**
     * Takes no id, so a record built here has a null id until setId is called. Arguments must
     * follow the order userKey, secretKey, createdTimestamp, expiryTimestamp, lastSuccess,
     * failedAttempts.
     */
    public SigningTokenRecordImpl(String userKey, String secretKey, Long createdTimestamp, Long expiryTimestamp, Long lastSuccess, Integer failedAttempts) {
        this.userKey = userKey;
        this.secretKey = secretKey;
        this.createdTimestamp = createdTimestamp;
        this.expiryTimestamp = expiryTimestamp;
        this.lastSuccess = lastSuccess;
        this.failedAttempts = failedAttempts;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getUserKey() {
        return userKey;
    }

    @Override
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public Long getCreatedTimestamp() {
        return createdTimestamp;
    }

    @Override
    public void setCreatedTimestamp(Long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    @Override
    public Long getExpiryTimestamp(){
        return expiryTimestamp;
    }

    @Override
    public void setExpiryTimestamp(Long expiryTimestamp){
        this.expiryTimestamp = expiryTimestamp;
    }

    @Override
    public Long getLastSuccess(){
        return lastSuccess;
    }

    @Override
    public void setLastSuccess(Long lastSuccess){
        this.lastSuccess = lastSuccess;
    }

    @Override
    public Integer getFailedAttempts(){
        return failedAttempts;
    }

    @Override
    public void setFailedAttempts(Integer failedAttempts){
        this.failedAttempts = failedAttempts;
    }

}
