/*
 * Carries a credentials string together with a list of per-user e-signature records as the
 * "restESignatures" root element, with fields bound directly rather than through the getters.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restESignatures")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestESignatures {
    public String credentials;
    /**
     * Bound even though private, because field access is declared on the class.
     */
    private List<UserEsignatureData> userEsignatureData;

    /**
     * JAXB needs this no-argument constructor to create an instance before it fills in the fields.
     */
    public RestESignatures() {
    }

    public RestESignatures(String credentials, List<UserEsignatureData> userEsignatureData) {
        this.credentials = credentials;
        this.userEsignatureData = userEsignatureData;
    }

    public RestESignatures(String credentials) {
        this.credentials = credentials;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public List<UserEsignatureData> getUserEsignatureData() {
        // When the field is null, this returns a new empty list that is not stored, so adding to
        // it changes nothing; use setUserEsignatureData to attach a list.
        return userEsignatureData == null ? new ArrayList<>() : userEsignatureData;
    }

    public void setUserEsignatureData(List<UserEsignatureData> userEsignatureData) {
        this.userEsignatureData = userEsignatureData;
    }

}
