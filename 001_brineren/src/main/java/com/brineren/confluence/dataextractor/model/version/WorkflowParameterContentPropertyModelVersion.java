/*
 * Version marker for the workflow parameter content property. getCurrentVersion builds a new
 * object around WORKFLOW_PARAMETER_CONTENT_PROPERTY_MODEL_VERSION, and the
 * ContentPropertyModelVersion base holds the value.
 */
package com.brineren.confluence.dataextractor.model.version;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Both the Jackson 2 and the codehaus Jackson 1 auto-detect annotations are present, so either
 * library finds its members.
 */
@JsonAutoDetect
@org.codehaus.jackson.annotate.JsonAutoDetect
public class WorkflowParameterContentPropertyModelVersion extends ContentPropertyModelVersion {

    public static final int WORKFLOW_PARAMETER_CONTENT_PROPERTY_MODEL_VERSION = 1;

    /**
     * Private so that getCurrentVersion alone creates instances, each always holding version 1.
     */
    private WorkflowParameterContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static WorkflowParameterContentPropertyModelVersion getCurrentVersion() {
        return new WorkflowParameterContentPropertyModelVersion(WORKFLOW_PARAMETER_CONTENT_PROPERTY_MODEL_VERSION);
    }
}
