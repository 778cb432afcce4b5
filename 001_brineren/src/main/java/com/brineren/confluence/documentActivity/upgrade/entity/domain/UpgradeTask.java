package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The pre-check or upgrade run of one space: its status, when it started (epoch milliseconds, null
 * when it never ran), how long it took, the long running task that ran it and how many errors it
 * met. Stored per space as an UpgradeTaskRecord.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeTask {
    private Status status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer numErrors;
}
