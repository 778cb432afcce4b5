// Stand-in for SAL's transactional executor: runs a callback with a connection in one transaction.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {
    /** runs the callback in a transaction that commits when it returns and rolls back when it throws */
    <A> A execute(ConnectionCallback<A> callback);
}
