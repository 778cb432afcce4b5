/*
 * Supplies the workflows content-property model version. The private constructor leaves
 * getCurrentVersion as the only way to build one, and each call returns a new instance carrying 4.
 */
package com.brineren.confluence.dataextractor.model.version;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public class WorkflowsContentPropertyModelVersion extends ContentPropertyModelVersion{

    public static final int WORKFLOWS_CONTENT_PROPERTY_MODEL_VERSION = 4;
    
    private WorkflowsContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static WorkflowsContentPropertyModelVersion getCurrentVersion() {
        return new WorkflowsContentPropertyModelVersion(WORKFLOWS_CONTENT_PROPERTY_MODEL_VERSION);
    }
}
