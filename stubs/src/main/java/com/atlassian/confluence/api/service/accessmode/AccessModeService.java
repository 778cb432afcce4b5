// Stand-in for Confluence's access mode service: whether the site is in read-only mode.
package com.atlassian.confluence.api.service.accessmode;

public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();

    /**
     * Runs the work as if the site were writable; an exception of the work comes back as a ServiceException.
     */
    <T> T withReadOnlyAccessExemption(java.util.concurrent.Callable<T> callable);
}
