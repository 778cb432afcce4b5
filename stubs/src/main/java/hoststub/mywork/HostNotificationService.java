// Stand-in for the host's in-app notifications: keeps, per user name and in order, the notifications it is handed, a
// later one with the same global id in place of the earlier; nothing is shown to anyone.
package hoststub.mywork;

import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostNotificationService implements NotificationService {
    private static final Logger log = LoggerFactory.getLogger(HostNotificationService.class);

    /** user name -> global id -> notification */
    private final Map<String, Map<String, Notification>> received = new HashMap<>();

    @Override
    public synchronized void createOrUpdate(String username, Notification notification) {
        received.computeIfAbsent(username, name -> new LinkedHashMap<>()).put(notification.getGlobalId(), notification);
        log.info("in-app notification for {}: {} {} {}", username, notification.getEntity(), notification.getAction(), notification.getItemTitle());
    }

    /** the notifications the user was handed so far, oldest first */
    public synchronized List<Notification> getNotifications(String username) {
        return new ArrayList<>(received.getOrDefault(username, Map.of()).values());
    }
}
