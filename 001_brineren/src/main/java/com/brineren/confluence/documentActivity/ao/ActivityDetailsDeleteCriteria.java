package com.brineren.confluence.documentActivity.ao;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the detail records of one activity record, by the activity's id. A null id selects
 * nothing.
 */
@Data
@NoArgsConstructor
public class ActivityDetailsDeleteCriteria {
    private String activityId;
}
