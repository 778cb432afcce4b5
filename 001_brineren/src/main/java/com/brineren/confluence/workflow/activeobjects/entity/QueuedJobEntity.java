/*
 * Active Objects row for one queued job in table CwQueuedJob: a required type string and a
 * required JSON payload of unlimited length.
 */
package com.brineren.confluence.workflow.activeobjects.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CwQueuedJob")
public interface QueuedJobEntity extends Entity {

    @NotNull
    String getJobType();

    void setJobType(String jobType);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getJobData();

    void setJobData(String jobData);
}
