/*
 * Reads migration analytics data, turning stored records into model objects through the two static
 * mappers. Both lookups follow one pattern: query the accessor, map a non-null record, and on any
 * exception log it and return null. Callers therefore get null both for a missing record and for a
 * failed read, and must handle it.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.accessor.assessment.DefaultMigrationAppAssessmentAccessor;
import com.brineren.confluence.cloud.migration.accessor.events.DefaultMigrationAnalyticsEventAccessor;
import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.cloud.migration.mapper.assessment.MigrationAppAssessmentMapper;
import com.brineren.confluence.cloud.migration.mapper.events.MigrationAnalyticsEventMapper;
import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultCloudMigrationAnalyticsService implements CloudMigrationAnalyticsService {
    private static final Logger log = LoggerFactory.getLogger(DefaultCloudMigrationAnalyticsService.class);
    private final DefaultMigrationAnalyticsEventAccessor defaultMigrationAnalyticsEventAccessor;
    private final DefaultMigrationAppAssessmentAccessor defaultMigrationAppAssessmentAccessor;

    public DefaultCloudMigrationAnalyticsService(DefaultMigrationAnalyticsEventAccessor defaultMigrationAnalyticsEventAccessor, DefaultMigrationAppAssessmentAccessor defaultMigrationAppAssessmentAccessor) {
        this.defaultMigrationAnalyticsEventAccessor = defaultMigrationAnalyticsEventAccessor;
        this.defaultMigrationAppAssessmentAccessor = defaultMigrationAppAssessmentAccessor;
    }

    /**
     * Asks the event accessor for the latest record whose type string is "SCREEN", the enum's
     * string form, and maps it; the event's type can still be null if the stored string is not an
     * exact CloudMigEvent value.
     */
    public MigrationAnalyticsEvent getLastScreenEventType() {
        MigrationAnalyticsEvent migrationAnalyticsEvent = null;
        try {
            AnalyticsEventRecord analyticsEventRecord = this.defaultMigrationAnalyticsEventAccessor.getLatestMigEventByEventType(MigrationAnalyticsEvent.CloudMigEvent.SCREEN.toString());
            if (analyticsEventRecord != null) {
                migrationAnalyticsEvent = MigrationAnalyticsEventMapper.fromRecordToModel(analyticsEventRecord);
            }
        } catch (Exception e) {
            log.error("There has been an error getting the screen analytic event", e);
        }
        return migrationAnalyticsEvent;
    }

    public MigrationAppAssessmentInfo getAppAssessment(String appKey) {
        MigrationAppAssessmentInfo migrationAppAssessmentInfo = null;
        // StringUtils.isEmpty treats both null and "" as empty, so either returns null without a
        // query; a blank key such as " " is still looked up.
        if (!StringUtils.isEmpty(appKey)) {
            try {
                AppAssessmentRecord appAssessmentRecord = this.defaultMigrationAppAssessmentAccessor.getAppAssessment(appKey);
                if (appAssessmentRecord != null) {
                    migrationAppAssessmentInfo = MigrationAppAssessmentMapper.fromRecordToModel(appAssessmentRecord);
                }
            } catch (Exception e) {
                log.error("There has been an error getting the app assessment", e);
            }
        }
        return migrationAppAssessmentInfo;
    }

}
