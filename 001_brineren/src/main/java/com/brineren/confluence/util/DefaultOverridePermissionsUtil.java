/*
 * Runs a Callable under the PermissionManager's exemption and returns its result, or null when the
 * run fails.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultOverridePermissionsUtil implements OverridePermissionsUtil {

    private static final Logger log = LoggerFactory.getLogger(DefaultOverridePermissionsUtil.class);

    private final PermissionManager permissionManager;

    public DefaultOverridePermissionsUtil(@ComponentImport PermissionManager permissionManager){
        this.permissionManager = permissionManager;
    }

    @Override
    public <T> T executeWithExemption(Callable<T> callback) {
        // Wrapping it in a FutureTask turns the Callable into the Runnable that withExemption
        // takes. Its get later yields the result, or rethrows the callable's exception as an
        // ExecutionException.
        FutureTask<T> futureTask = new FutureTask<>(callback);

        try {
            permissionManager.withExemption(futureTask);
            return futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            // Only the message is logged and null is returned, so callers can't tell this apart
            // from a callable that returned null.
            log.error(e.getMessage());
            return null;
        }
    }
}
