// Stand-in for Confluence's transactional host context accessor: the host keeps its data in memory, so the callback
// simply runs on the calling thread; a checked exception from it comes back wrapped in a RuntimeException.
package hoststub.sal;

import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;

import java.util.concurrent.Callable;

public class HostTransactionalHostContextAccessor implements TransactionalHostContextAccessor {
    @Override
    public <T> T doInTransaction(Propagation propagation, Callable<T> callback) {
        return doInTransaction(propagation, Permission.READ_WRITE, callback);
    }

    @Override
    public <T> T doInTransaction(Propagation propagation, Permission permission, Callable<T> callback) {
        try {
            return callback.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
