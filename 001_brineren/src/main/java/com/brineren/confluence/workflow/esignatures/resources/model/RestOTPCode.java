package com.brineren.confluence.workflow.esignatures.resources.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A one-time code that the user's authenticator app shows for the pending signing token.
 */
@XmlRootElement(name = "restOTPCode")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestOTPCode {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
