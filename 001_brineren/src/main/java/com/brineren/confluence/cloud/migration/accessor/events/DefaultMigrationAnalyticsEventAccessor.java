/*
 * Finds the timestamp of the newest MIG_ANALYTICS_EVENT row of a given event type using a native
 * query. getLatestMigEventByEventType first asks isEntityAvailable about the table and returns
 * null when it is not available. Otherwise it calls fetchMigrationAnalyticsEvents, which has
 * SqlQueryBuilder build a sorted, limited select for the database in use and turns the one value
 * it gets back into an AnalyticsEventRecord.
 */
package com.brineren.confluence.cloud.migration.accessor.events;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.core.util.PairType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.accessor.DefaultCloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultMigrationAnalyticsEventAccessor extends DefaultCloudMigrationAccessor implements MigrationAnalyticsEventAccessor {

    public DefaultMigrationAnalyticsEventAccessor(@ComponentImport EntityManagerProvider entityManagerProvider) {
        super(entityManagerProvider);
    }

    @Override
    public AnalyticsEventRecord getLatestMigEventByEventType(String eventType) {
        if (isEntityAvailable("MIG_ANALYTICS_EVENT")) return fetchMigrationAnalyticsEvents(eventType);
        else return null;
    }

    private AnalyticsEventRecord fetchMigrationAnalyticsEvents(String eventType) {
        // Stays null when no event of this type exists.
        AnalyticsEventRecord analyticsEventRecord = null;

        String databaseEngine = DataBaseNameUtil.getDatabaseName(entityManagerProvider);

        // eventTimestamp is sorted DESC with a limit of 1, so the single row returned is the
        // latest event. Without the sort the limit would return an arbitrary row.
        SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(databaseEngine, UnaryOperator.identity())
                .addTable("MIG_ANALYTICS_EVENT")
                .addField("eventTimestamp")
                .withFilter(new PairType("eventType", eventType))
                .addLimit(1)
                .addOrder("eventTimestamp")
                .addSort("DESC")
                .build();

        String selectQuery = sqlQueryBuilder.selectQuery();

        final Query query = entityManagerProvider.getEntityManager().createNativeQuery(selectQuery);
        // Read as Number because the numeric type a native query returns depends on the database
        // driver. longValue() brings every such type to a long.
        final List<Number> result = query.getResultList();

        if (result != null && !result.isEmpty()) {
            // Only the first element matters; the limit of 1 leaves at most one.
            final Long eventTimestamp = result.get(0).longValue();
            analyticsEventRecord = new AnalyticsEventRecord(eventTimestamp, eventType);
        }

        return analyticsEventRecord;
    }
}
