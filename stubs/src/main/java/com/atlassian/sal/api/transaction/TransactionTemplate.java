// Stand-in for SAL's transaction template: runs the callback inside a transaction and returns its result.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
