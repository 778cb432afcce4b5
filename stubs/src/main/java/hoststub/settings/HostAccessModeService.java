// Stand-in for Confluence's access mode service: the site is writable unless switched to read-only; a switch
// publishes the ClusterAccessModeEvent Confluence would.
package hoststub.settings;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.event.api.EventPublisher;

public class HostAccessModeService implements AccessModeService {
    private final EventPublisher eventPublisher;
    private volatile boolean readOnly;

    public HostAccessModeService(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    /** the host has no read-only checks of its own to exempt from: the callable runs as it is */
    @Override
    public <T> T withReadOnlyAccessExemption(java.util.concurrent.Callable<T> callable) {
        try {
            return callable.call();
        } catch (com.atlassian.confluence.api.service.exceptions.ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new com.atlassian.confluence.api.service.exceptions.ServiceException(e.getMessage(), e);
        }
    }

    /** switches the site's access mode; a change publishes the ClusterAccessModeEvent with the new mode */
    public synchronized void setReadOnly(boolean readOnly) {
        if (this.readOnly == readOnly) {
            return;
        }
        this.readOnly = readOnly;
        eventPublisher.publish(new ClusterAccessModeEvent(this, readOnly ? AccessMode.READ_ONLY : AccessMode.READ_WRITE));
    }
}
