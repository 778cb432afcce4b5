package com.brineren.confluence.documentActivity.ao;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the activity records of one content. A null content id selects nothing.
 */
@Data
@NoArgsConstructor
public class ActivityDeleteCriteria {
    private Long contentId;
}
