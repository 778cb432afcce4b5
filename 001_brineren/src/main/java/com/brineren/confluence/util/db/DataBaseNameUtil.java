package com.brineren.confluence.util.db;

import com.atlassian.confluence.persistence.EntityManagerProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells which database engine the host runs on, as one of the names SqlQueryBuilder knows.
 */
public final class DataBaseNameUtil {
    private static final Logger log = LoggerFactory.getLogger(DataBaseNameUtil.class);

    private DataBaseNameUtil() {
    }

    /**
     * The engine of the host database, read from the JDBC metadata of the entity manager's
     * connection; "h2" when it cannot be read.
     */
    public static String getDatabaseName(EntityManagerProvider entityManagerProvider) {
        try {
            Connection connection = entityManagerProvider.getEntityManager().unwrap(Connection.class);
            return normalise(connection.getMetaData().getDatabaseProductName());
        } catch (SQLException | RuntimeException e) {
            log.warn("could not read the database product name, assuming H2: " + e.getMessage());
            return SqlQueryBuilder.H2;
        }
    }

    static String normalise(String productName) {
        String name = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        if (name.contains("postgres")) {
            return SqlQueryBuilder.POSTGRES;
        } else if (name.contains("oracle")) {
            return SqlQueryBuilder.ORACLE;
        } else if (name.contains("mysql") || name.contains("mariadb")) {
            return SqlQueryBuilder.MYSQL;
        } else if (name.contains("microsoft") || name.contains("sql server")) {
            return SqlQueryBuilder.SQLSERVER;
        }
        return SqlQueryBuilder.H2;
    }
}
