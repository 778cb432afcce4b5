// Stand-in for SAL's factory of transactional executors.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {
    TransactionalExecutor create();
}
