/*
 * Read model describing a user's eSignature state: name, image, user key, creation and expiration
 * dates, the last OTP attempt and the count of failed attempts. Jackson builds it through the
 * empty constructor and fills the annotated fields, and JAXB binds the same fields directly. The
 * dates and the failed count are primitives, so an omitted value reads as 0, while lastAttempt is
 * a Long and stays null when absent.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class for a The User's eSignatures Data incl totp cycle
 */
@XmlRootElement(name = "userEsignatureData")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserEsignatureData {

    /**
     * The user's name
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String userName;

    /**
     * The user's image
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String userImage;

    /**
     * The point till user's have to authenticate against eSignature with OTP
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long expirationDate;

    /**
     * The creation date
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long creationDate;

    /**
     * The last OTP entry
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long lastAttempt;

    /**
     * The user's unique key
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String userKey;

    /**
     * The failed attempts off OTP entry
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int failedAttempts;

    /**
     * Leaves expirationDate, creationDate and failedAttempts at 0 and every reference field null
     * until setters or Jackson supply values.
     */
    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public UserEsignatureData() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns null when no attempt has been recorded, so a caller unboxing it needs a null check
     * first.
     */
    public Long getLastAttempt() {
        return lastAttempt;
    }

    public void setLastAttempt(Long lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Unlike the Integer counter in SigningTokenRegistry, this never returns null; a missing count
     * shows as 0.
     */
    public int getFailedAttempts() {
            return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }
}
