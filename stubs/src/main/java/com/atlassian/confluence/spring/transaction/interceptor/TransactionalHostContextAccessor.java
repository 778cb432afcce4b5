// Stand-in for Confluence's transactional host context accessor: runs a callback in a host transaction with the
// given propagation and permission.
package com.atlassian.confluence.spring.transaction.interceptor;

import java.util.concurrent.Callable;

public interface TransactionalHostContextAccessor {
    enum Propagation {
        REQUIRED,
        REQUIRES_NEW
    }

    enum Permission {
        READ_ONLY,
        READ_WRITE
    }

    /** runs the callback read-write; an exception it throws is rethrown, checked ones wrapped */
    <T> T doInTransaction(Propagation propagation, Callable<T> callback);

    /** runs the callback; an exception it throws is rethrown, checked ones wrapped */
    <T> T doInTransaction(Propagation propagation, Permission permission, Callable<T> callback);
}
