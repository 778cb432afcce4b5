/*
 * Holds an Integer model version and exposes it as a "version" property to both Jackson 2 and
 * Jackson 1 serializers.
 */
package com.brineren.confluence.dataextractor.model.version;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public abstract class ContentPropertyModelVersion {

    private final Integer version;
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public Integer getVersion() {
        return version;
    }
    
    protected ContentPropertyModelVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Concatenating with an empty string turns a null version into the text "null".
        return "" +version;
    }
}
