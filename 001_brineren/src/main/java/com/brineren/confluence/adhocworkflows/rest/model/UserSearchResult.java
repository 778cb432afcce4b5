/*
 * Holds one entry of a user search result: id, username, type, title and an avatar link. Its
 * fields are public and bound by JAXB field access. UsersQuerySearchResults groups these entries.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.rest.model.Link;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The field userType is published under the name "type" in XML, Jackson 2, Jackson 1 and Swagger
 * alike, so all four formats agree on one external name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel
public class UserSearchResult
{
    /**
     * The user's id.
     */
    @ApiModelProperty(dataType = "string")
    public String id;

    /**
     * The user's username.
     */
    @ApiModelProperty(dataType="string")
    public String username;

    /**
     * The user's type.
     */
    @JsonProperty("type")
    @XmlElement(name = "type") 
    @org.codehaus.jackson.annotate.JsonProperty("type")
    @ApiModelProperty(dataType="string", name="type")
    public String userType;

    /**
     * The user's title.
     */
    @ApiModelProperty(dataType="string")
    public String title;

    /**
     * link to the user's avatar
     */
    @ApiModelProperty
    public Link thumbnailLink;
    
    /**
     * The thumbnail link is left out of this text form.
     */
    @Override
    public String toString() {
      return "UserSearchResult [id=" + id + ", username=" + username + ", type=" + userType + ", title=" + title + "]";
    }
}
