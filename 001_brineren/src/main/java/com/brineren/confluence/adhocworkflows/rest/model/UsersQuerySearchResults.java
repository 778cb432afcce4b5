/*
 * Wraps a list of UserSearchResult entries and a separate total count for a user search. Each
 * entry is serialised under the name "result". The constructor starts with an empty list and a
 * total of zero.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The total size is a separate field and is not kept in step with the size of the results list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel
public class UsersQuerySearchResults
{
    /**
     * The results of the search.
     */
    @XmlElement(name = "result")
    @JsonProperty("result")
    @org.codehaus.jackson.annotate.JsonProperty("result")
    @ApiModelProperty
    public List<UserSearchResult> results;

    /**
     * The total size of the search.
     */
    @XmlElement(name = "totalSize")
    @ApiModelProperty(required=true, dataType="integer", example="1500")
    public int totalSize;

    /**
     * Starting with an empty list lets toString and serialisers iterate without a null check.
     */
    public UsersQuerySearchResults()
    {
        this.results = new ArrayList<UserSearchResult>(0);
        this.totalSize = 0;
    }
    
    /**
     * Joins the entries' own toString output with ", ". For two entries the result is
     * "UserSearchResult [...], UserSearchResult [...]", with no separator after the last one. An
     * empty list gives "", and a null list set from outside throws.
     */
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      
      for (Iterator<UserSearchResult> iterator = this.results.iterator(); iterator.hasNext();) {
        UserSearchResult result = iterator.next();
        
        // The separator is added only while another entry follows, so no trailing comma is
        // produced.
        b.append(result.toString()).append(iterator.hasNext() ? ", " : "");
      }
      
      return b.toString();
      
    }
}
