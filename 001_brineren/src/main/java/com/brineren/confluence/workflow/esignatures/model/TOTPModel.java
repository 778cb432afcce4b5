/*
 * Plain holder with a getter and a setter per field and no logic. Each value is set on its own, so
 * changing the secret or the settings does not rebuild otpauth; the caller must set it to match.
 */
package com.brineren.confluence.workflow.esignatures.model;

import dev.samstevens.totp.code.HashingAlgorithm;

/**
 * A new one-time-password secret and the settings an authenticator app needs for it, with the
 * otpauth URI that carries them.
 */
public class TOTPModel {

    private String secret;

    private String label;

    private String issuer;

    /**
     * Integer rather than int, so digits and period stay null until set.
     */
    private Integer digits;

    private Integer period;

    private HashingAlgorithm algorithm;

    /**
     * The otpauth URI text for the authenticator app, stored exactly as given.
     */
    private String otpauth;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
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

    public HashingAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(HashingAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String getOtpauth() {
        return otpauth;
    }

    public void setOtpauth(String otpauth) {
        this.otpauth = otpauth;
    }
}
