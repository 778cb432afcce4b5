package com.brineren.confluence.documentActivity.statistics.service;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;

import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Figures over the durations (milliseconds) that activity details hold as their value.
 */
final class UsageStatistics {

    private UsageStatistics() {
    }

    /**
     * Values that are not numbers are left out.
     */
    static LongSummaryStatistics summarize(List<BaseActivityDetailsRecord> details) {
        return details.stream()
                .map(BaseActivityDetailsRecord::getValue)
                .filter(Objects::nonNull)
                .filter(value -> NumberUtils.isCreatable(value.trim()))
                .mapToLong(value -> NumberUtils.toLong(value.trim()))
                .summaryStatistics();
    }
}
