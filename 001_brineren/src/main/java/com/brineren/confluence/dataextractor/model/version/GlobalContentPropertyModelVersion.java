/*
 * Supplies the current global content-property model version. The private constructor leaves
 * getCurrentVersion as the only way to build one, and each call returns a new instance carrying 5.
 */
package com.brineren.confluence.dataextractor.model.version;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public class GlobalContentPropertyModelVersion extends ContentPropertyModelVersion{

    public static final int GLOBAL_CONTENT_PROPERTY_MODEL_VERSION = 5;
    
    private GlobalContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static GlobalContentPropertyModelVersion getCurrentVersion() {
        return new GlobalContentPropertyModelVersion(GLOBAL_CONTENT_PROPERTY_MODEL_VERSION);
    }
}
