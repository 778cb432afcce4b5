// The host's database: one in-memory H2 database for the whole host (the plugin's native SQL, and whatever else of
// the host keeps tables), open while the JVM runs and emptied when a host stops. It holds Confluence's content property
// table OS_PROPERTYENTRY, which the plugin's native SQL names, and CONTENT and SPACES (hoststub.db.HostContentRows).
package hoststub.db;

import org.h2.jdbcx.JdbcDataSource;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class HostDatabase {
    public static final String URL = "jdbc:h2:mem:confluence;DB_CLOSE_DELAY=-1";

    private static final HostDatabase INSTANCE = new HostDatabase();

    private final JdbcDataSource dataSource = new JdbcDataSource();
    private volatile boolean schemaCreated;

    private HostDatabase() {
        dataSource.setURL(URL);
        dataSource.setUser("sa");
        dataSource.setPassword("");
    }

    public static HostDatabase get() {
        return INSTANCE;
    }

    public DataSource getDataSource() {
        createSchema();
        return dataSource;
    }

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    /**
     * Drops every table, so that a host started later in the same JVM begins with an empty database, as its
     * in-memory content does.
     */
    public synchronized void clear() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot clear the host's database", e);
        }
        schemaCreated = false;
    }

    private void createSchema() {
        if (schemaCreated) {
            return;
        }
        synchronized (this) {
            if (schemaCreated) {
                return;
            }
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS OS_PROPERTYENTRY (ENTITY_NAME VARCHAR(125) NOT NULL, "
                        + "ENTITY_ID BIGINT NOT NULL, ENTITY_KEY VARCHAR(200) NOT NULL, KEY_TYPE INT, BOOLEAN_VAL BOOLEAN, "
                        + "DOUBLE_VAL DOUBLE PRECISION, STRING_VAL VARCHAR(255), TEXT_VAL CLOB, LONG_VAL BIGINT, INT_VAL INT, "
                        + "DATE_VAL TIMESTAMP, PRIMARY KEY (ENTITY_NAME, ENTITY_ID, ENTITY_KEY))");
                statement.execute("CREATE TABLE IF NOT EXISTS SPACES (SPACEID BIGINT PRIMARY KEY, SPACEKEY VARCHAR(255))");
                statement.execute("CREATE TABLE IF NOT EXISTS CONTENT (CONTENTID BIGINT PRIMARY KEY, CONTENTTYPE VARCHAR(255), "
                        + "SPACEID BIGINT, PREVVER BIGINT)");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot create the host's tables", e);
            }
            schemaCreated = true;
        }
    }
}
