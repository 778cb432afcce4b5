package com.brineren.confluence.util.db;

import com.atlassian.core.util.PairType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Builds simple native queries on one table in the dialect of the host database (one of the
 * engine names below, as DataBaseNameUtil reports them). Table and column names go through the builder's name
 * operator and are quoted; filter values are written as SQL string literals with their quotes
 * doubled, since the callers run the text as it is.
 */
public class SqlQueryBuilder {

    public static final String POSTGRES = "postgresql";
    public static final String ORACLE = "oracle";
    public static final String MYSQL = "mysql";
    public static final String SQLSERVER = "sqlserver";
    public static final String H2 = "h2";

    private final String database;
    private final String rawTable;
    private final List<String> fields;
    private final List<PairType> filters;
    private final Integer limit;
    private final String order;
    private final String sort;

    private SqlQueryBuilder(Builder builder) {
        this.database = builder.database;
        this.rawTable = builder.rawTable;
        this.fields = Collections.unmodifiableList(new ArrayList<>(builder.fields));
        this.filters = Collections.unmodifiableList(new ArrayList<>(builder.filters));
        this.limit = builder.limit;
        this.order = builder.order;
        this.sort = builder.sort;
    }

    /**
     * SELECT of the fields (all columns when none was added) with the filters joined by AND, the
     * order and the limit.
     */
    public String selectQuery() {
        if (rawTable == null) {
            throw new IllegalStateException("no table");
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (limit != null && SQLSERVER.equals(database)) {
            sql.append("TOP ").append(limit).append(' ');
        }
        sql.append(fields.isEmpty() ? "*" : String.join(", ", fields));
        sql.append(" FROM ").append(quoteName(rawTable));
        if (!filters.isEmpty()) {
            sql.append(" WHERE ").append(filters.stream()
                    .map(filter -> quoteName(String.valueOf(filter.getKey())) + (filter.getValue() == null ? " IS NULL"
                            : " = " + literal(String.valueOf(filter.getValue()))))
                    .collect(Collectors.joining(" AND ")));
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
            if (sort != null) {
                sql.append(' ').append(sort);
            }
        }
        if (limit != null) {
            if (ORACLE.equals(database)) {
                sql.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
            } else if (!SQLSERVER.equals(database)) {
                sql.append(" LIMIT ").append(limit);
            }
        }
        return sql.toString();
    }

    /**
     * A query whose first column holds the table's name when the table exists, and which returns
     * no row otherwise.
     */
    public String existTableQuery() {
        if (rawTable == null) {
            throw new IllegalStateException("no table");
        }
        String name = literal(rawTable.toUpperCase(Locale.ROOT));
        if (ORACLE.equals(database)) {
            return "SELECT table_name FROM user_tables WHERE UPPER(table_name) = " + name;
        }
        return "SELECT table_name FROM information_schema.tables WHERE UPPER(table_name) = " + name;
    }

    private String quoteName(String name) {
        return quote(database, name);
    }

    static String quote(String database, String name) {
        if (MYSQL.equals(database)) {
            return "`" + name.replace("`", "``") + "`";
        } else if (SQLSERVER.equals(database)) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public static class Builder {
        private final String database;
        private final UnaryOperator<String> nameOperator;
        private String rawTable;
        private final List<String> fields = new ArrayList<>();
        private final List<PairType> filters = new ArrayList<>();
        private Integer limit;
        private String order;
        private String sort;

        /**
         * @param database     the engine, as DataBaseNameUtil names it
         * @param nameOperator applied to each table and column name before it is quoted
         */
        public Builder(String database, UnaryOperator<String> nameOperator) {
            this.database = database == null ? H2 : database;
            this.nameOperator = nameOperator == null ? UnaryOperator.identity() : nameOperator;
        }

        public Builder addTable(String table) {
            this.rawTable = nameOperator.apply(table);
            return this;
        }

        public Builder addField(String field) {
            fields.add(quote(database, nameOperator.apply(field)));
            return this;
        }

        /**
         * Keeps rows whose column (the pair's key) equals the pair's value.
         */
        public Builder withFilter(PairType filter) {
            filters.add(new PairType(nameOperator.apply(String.valueOf(filter.getKey())), filter.getValue()));
            return this;
        }

        public Builder addLimit(int limit) {
            if (limit < 0) {
                throw new IllegalArgumentException("negative limit " + limit);
            }
            this.limit = limit;
            return this;
        }

        public Builder addOrder(String column) {
            this.order = quote(database, nameOperator.apply(column));
            return this;
        }

        /**
         * ASC or DESC.
         */
        public Builder addSort(String direction) {
            String upper = direction == null ? null : direction.trim().toUpperCase(Locale.ROOT);
            if (upper != null && !upper.equals("ASC") && !upper.equals("DESC")) {
                throw new IllegalArgumentException("sort must be ASC or DESC: " + direction);
            }
            this.sort = upper;
            return this;
        }

        public SqlQueryBuilder build() {
            return new SqlQueryBuilder(this);
        }
    }
}
