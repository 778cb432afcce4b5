/*
 * Supplies the task content-property model version through getCurrentVersion, which builds a new
 * instance carrying 2. Its class-level auto-detect annotation is the Jackson 1 one only.
 */
package com.brineren.confluence.dataextractor.model.version;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TaskContentPropertyModelVersion extends ContentPropertyModelVersion {

    public static final int TASK_CONTENT_PROPERTY_MODEL_VERSION = 2;
    
    private TaskContentPropertyModelVersion(Integer version) {
        super(version);
    }

    public static TaskContentPropertyModelVersion getCurrentVersion() {
        return new TaskContentPropertyModelVersion(TASK_CONTENT_PROPERTY_MODEL_VERSION);
    }
}
