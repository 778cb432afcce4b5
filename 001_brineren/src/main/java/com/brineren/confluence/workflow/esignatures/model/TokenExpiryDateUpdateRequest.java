/*
 * Request body carrying a user key and a new expiry value. It is accepted as JSON through the
 * two-argument Jackson creator and as XML under the root element tokenTimeStampUpdateRequest.
 * isValidRequest reports whether both values are usable.
 */
package com.brineren.confluence.workflow.esignatures.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "tokenTimeStampUpdateRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenExpiryDateUpdateRequest {
    private String userKey;
    private Long expiryDate;

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Gives JAXB the no-argument constructor it requires; the fields then stay null until bound.
     */
    public TokenExpiryDateUpdateRequest() {
    }

    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public TokenExpiryDateUpdateRequest(@JsonProperty("userKey") @org.codehaus.jackson.annotate.JsonProperty("userKey") String userKey,
                                        @JsonProperty("expiryDate") @org.codehaus.jackson.annotate.JsonProperty("expiryDate") Long expiryDate) {
        this.userKey = userKey;
        this.expiryDate = expiryDate;
    }

    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public boolean isValidRequest(){
        return StringUtils.isNotBlank(userKey) && expiryDate != null && expiryDate > 0L;
    }

}
