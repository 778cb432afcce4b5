/*
 * Pairs a user's SigningToken with a Status step for eSignature signing, serialized through JAXB
 * field access and both Jackson annotation sets. Status has four states: NONE, EMAIL_SENT,
 * TOKEN_VALIDATION and SUCCESS. Each is written via getValue as a string equal to its constant
 * name and read back through fromString. Either field may be null, for example when an incoming
 * status string matches no constant.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class for the User's signing token status for eSignature
 */
@XmlRootElement(name = "signingTokenStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class SigningTokenStatus {

    /**
     * enum that holds the status ids pointing to string values
     */
    @XmlEnum
    public static enum Status {

        /**
         * no OTP generated
         */
        @XmlEnumValue("NONE")
        NONE("NONE"),
        /**
         * signing email sent to user
         */
        @XmlEnumValue("EMAIL_SENT")
        EMAIL_SENT("EMAIL_SENT"),
        /**
         * OTP token validation for eSignature
         */
        @XmlEnumValue("TOKEN_VALIDATION")
        TOKEN_VALIDATION("TOKEN_VALIDATION"),
        /**
         * signing success
         */
        @XmlEnumValue("SUCCESS")
        SUCCESS("SUCCESS");

        /**
         * Read by getValue for Jackson output and by toString, which fromString compares against
         * incoming text.
         */
        private String value;

        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String getValue() {
            return value;
        }

        private Status(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Performs an exact, case-sensitive match against each constant's string: "SUCCESS" yields
         * SUCCESS, while "success", an unknown value or null returns null instead of throwing.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static Status fromString(String text) {
            for (Status status : Status.values()) {
                if (status.toString().equals(text)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Token holder for eSignatures
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private SigningToken signingToken;

    /**
     * The eSIgnature Status of the User
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Status status;


    public Status getStatus(){
        return this.status;
    }

    public void setStatus(Status status){
        this.status = status;
    }

    public SigningToken getSigningToken() {
        return signingToken;
    }

    public void setSigningToken(SigningToken signingToken) {
        this.signingToken = signingToken;
    }
}
