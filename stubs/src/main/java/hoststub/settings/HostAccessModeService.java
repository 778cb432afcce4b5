// Stand-in for Confluence's access mode service: the site is writable unless switched to read-only.
package hoststub.settings;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

public class HostAccessModeService implements AccessModeService {
    private volatile boolean readOnly;

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    private final ThreadLocal<Boolean> exempt = ThreadLocal.withInitial(() -> false);

    /** true while the current thread runs work exempted from read-only mode */
    public boolean isExempt() {
        return exempt.get();
    }

    @Override
    public <T> T withReadOnlyAccessExemption(java.util.concurrent.Callable<T> callable) {
        boolean before = exempt.get();
        exempt.set(true);
        try {
            return callable.call();
        } catch (com.atlassian.confluence.api.service.exceptions.ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new com.atlassian.confluence.api.service.exceptions.ServiceException(e.getMessage(), e);
        } finally {
            exempt.set(before);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
