/*
 * Looks up the stored assessment status for one app key in the MIG_APP_ASSESSMENT_INFO table using
 * a native query. getAppAssessment first asks isEntityAvailable about the table and calls
 * fetchAppAssessmentRecord only when the answer is yes. fetchAppAssessmentRecord has
 * SqlQueryBuilder build a select of assessmentstatus filtered by appkey, then wraps the first row
 * in an AppAssessmentRecord.
 */
package com.brineren.confluence.cloud.migration.accessor.assessment;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.core.util.PairType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.accessor.DefaultCloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultMigrationAppAssessmentAccessor extends DefaultCloudMigrationAccessor implements MigrationAppAssessmentAccessor {

    public DefaultMigrationAppAssessmentAccessor(@ComponentImport EntityManagerProvider entityManagerProvider) {
        super(entityManagerProvider);
    }

    @Override
    public AppAssessmentRecord getAppAssessment(String appKey) {
        // When the table is not available no query is run and null is returned, so callers get the
        // same null for a missing table as for a missing row.
        if (isEntityAvailable("MIG_APP_ASSESSMENT_INFO")) return fetchAppAssessmentRecord(appKey);
        else return null;
    }

    private AppAssessmentRecord fetchAppAssessmentRecord(String appKey) {

        // Stays null when the query returns no rows.
        AppAssessmentRecord appAssessmentRecord = null;

        // The builder is given the database name from the entity manager provider, so the SQL text
        // it generates can depend on the engine in use.
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(
                DataBaseNameUtil.getDatabaseName(entityManagerProvider), UnaryOperator.identity())
                .addTable("MIG_APP_ASSESSMENT_INFO")
                .addField("assessmentstatus")
                .withFilter(new PairType("appkey", appKey))
                .build();

        String selectQuery = sqlQueryBuilder.selectQuery();

        final Query query = entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        // With one selected column each row comes back as a single value, and the cast to
        // List<String> assumes that assessmentstatus holds text.
        final List<String> result = query.getResultList();

        if (result != null && !result.isEmpty()) {
            // Only the first row is used; if several rows share the app key, the others are
            // ignored, and no order is requested.
            final String assessmentStatus = result.get(0);
            appAssessmentRecord = new AppAssessmentRecord(appKey, assessmentStatus);
        }

        return appAssessmentRecord;
    }
}
