// Stand-in for SAL's transactional executors: each execute runs its callback with a fresh connection to the host's
// H2 database in one transaction.
package hoststub.db;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands the callback the raw connection, so its commit, rollback or close calls work here, unlike
 * SAL, whose executor makes them throw UnsupportedOperationException.
 */
public class HostTransactionalExecutorFactory implements TransactionalExecutorFactory {
    @Override
    public TransactionalExecutor create() {
        return new TransactionalExecutor() {
            @Override
            public <A> A execute(ConnectionCallback<A> callback) {
                try (Connection connection = HostDatabase.get().getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        A result = callback.execute(connection);
                        connection.commit();
                        return result;
                    } catch (RuntimeException | Error e) {
                        connection.rollback();
                        throw e;
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("host database", e);
                }
            }
        };
    }
}
