package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Site-wide figures of the document activity upgrade report. Figures the report leaves out stay
 * null.
 */
@Data
@NoArgsConstructor
public class UpgradeMetadata {
    private Long totalPagesWithHistory;
    private Long totalSpacesWithHistory;
    private Long highestNumPagesWithWorkflowPerSpace;
    private Double medianPagesWithWorkflowPerSpace;
    private Long totalSpacesChecked;
    private Long totalDocActivityEntries;
    private Long totalSpacesUpgraded;
    /**
     * Moment (epoch milliseconds) a space was last upgraded, 0 when none was.
     */
    private Long latestSpaceUpgraded;
    private Long totalSpacesNeedUpgrade;
    private Long totalSpaces;
}
