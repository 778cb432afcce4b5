/*
 * Wraps a single Credentials choice that JAXB and both Jackson annotation sets, codehaus and
 * fasterxml, serialize as the lower-case strings "otp" or "confluence". On output getValue
 * supplies the string. On input fromString maps it back by exact match, so an unknown value yields
 * a null credentials field rather than an error.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class for eSignatures Credentials
 */
@XmlRootElement(name = "ESignatureCredentials")
public class ESignatureCredentials {

    /**
     * Enum which determines the kind of eSignature Credentials
     */
    @XmlEnum
    public static enum Credentials {

        /**
         * otp: eSignature Credentials as one-time password
         */
        @XmlEnumValue("otp")
        OTP("otp"),
        /**
         * confluence: eSignature Crendentials like Username and Password
         */
        @XmlEnumValue("confluence")
        CONFLUENCE("confluence");

        /**
         * The wire string, which getValue, toString and therefore fromString all rely on.
         */
        private String value;

        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String getValue() {
            return value;
        }

        private Credentials(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * The comparison is case-sensitive: "otp" gives OTP, while "OTP" or a null input falls
         * through every constant and returns null.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static Credentials fromString(String text) {
            for (Credentials credentials : Credentials.values()) {
                if (credentials.toString().equals(text)) {
                    return credentials;
                }
            }
            return null;
        }
    }

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Credentials credentials;


    public Credentials getCredentials(){
        return this.credentials;
    }

    public void setCredentials(Credentials credentials){
        this.credentials = credentials;
    }

}
