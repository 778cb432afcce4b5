// Stand-in for ActiveObjects' state of a plugin's tables: they are usable once initialized.
package com.atlassian.activeobjects.external;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ActiveObjectsModuleMetaData {
    boolean isInitialized();

    /** waits until the tables are usable, at most the given time */
    void awaitInitialization(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
