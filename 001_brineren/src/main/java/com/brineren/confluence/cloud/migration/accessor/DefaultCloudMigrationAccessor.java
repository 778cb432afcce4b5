/*
 * Tells whether a database table exists by running a native existence query. SqlQueryBuilder
 * builds the query from the detected database name and the table, and the first value it returns
 * is matched against the table name.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.db.DataBaseNameUtil;
import com.brineren.confluence.util.db.SqlQueryBuilder;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.persistence.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultCloudMigrationAccessor implements CloudMigrationAccessor {
    public final EntityManagerProvider entityManagerProvider;

    public DefaultCloudMigrationAccessor(@ComponentImport EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public boolean isEntityAvailable(String table) {
        String result = makeSearch(table);
        // Case-insensitive containment: for table "Foo", a first value of "public.foo" gives true.
        // No rows gives null and so false.
        return result != null && result.toLowerCase().contains(table.toLowerCase());
    }

    private String makeSearch(final String table) {
        // The identity operator is passed so that the table name goes into the builder unchanged.
        final SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder.Builder(DataBaseNameUtil.getDatabaseName(entityManagerProvider), UnaryOperator.identity())
                .addTable(table)
                .build();
        final String selectQuery = sqlQueryBuilder.existTableQuery();
        final Query query = entityManagerProvider
                .getEntityManager()
                .createNativeQuery(selectQuery);
        // Only the first value of the first row is used.
        final List<String> result = query.getResultList();
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }
}
