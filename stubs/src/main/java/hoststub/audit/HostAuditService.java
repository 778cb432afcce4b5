// Stand-in for the host's audit log: keeps, in order, the events it is given and prints them to the log.
package hoststub.audit;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostAuditService implements AuditService {
    private static final Logger log = LoggerFactory.getLogger(HostAuditService.class);

    private final List<AuditEvent> events = new CopyOnWriteArrayList<>();

    @Override
    public void audit(AuditEvent event) {
        events.add(event);
        log.info("audit: {} {}", event.getAuditType().getCategoryI18nKey(), event.getAuditType().getActionI18nKey());
    }

    /** the events audited so far, oldest first */
    public List<AuditEvent> getEvents() {
        return List.copyOf(events);
    }
}
