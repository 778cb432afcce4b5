package com.brineren.confluence.workflow.esignatures.resources.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a request that started a long running population task: the task's id, to follow
 * its progress.
 */
@XmlRootElement(name = "populationJob")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestPopulationJob {
    public String jobId;

    public RestPopulationJob() {
    }

    public RestPopulationJob(String jobId) {
        this.jobId = jobId;
    }
}
