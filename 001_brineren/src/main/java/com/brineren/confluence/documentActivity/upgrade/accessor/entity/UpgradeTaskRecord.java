/*
 * Holds the state of one space's check or upgrade task: status, start time, duration text,
 * long-running task id and error count. Its fields map to JSON properties of the same name when
 * the accessor stores it.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor.entity;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the getters, equals, hashCode and toString; it skips any setter already written
 * by hand below.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
public class UpgradeTaskRecord {

    private Status status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer numErrors;

    public void setStatus(Status status){
        this.status = status;
    }

    public void setStartedAt(Long startedAt){
        this.startedAt = startedAt;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }

    public void setLongRunningTaskId(String longRunningTaskId){
        this.longRunningTaskId = longRunningTaskId;
    }

    public void setNumErrors(Integer numErrors){
        this.numErrors = numErrors;
    }
}
