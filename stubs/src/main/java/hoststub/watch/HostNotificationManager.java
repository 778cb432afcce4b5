// Stand-in for the host's watches: users watching a page or blog post, or a space (all of it, or one content type
// of it), in memory. A user watches something once.
package hoststub.watch;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostNotificationManager implements NotificationManager {
    /** content id, or "space key/content type" -> the watchers */
    private final Map<Object, Set<ConfluenceUser>> watchers = new ConcurrentHashMap<>();

    /** the user starts watching the page or blog post */
    public void watchContent(ConfluenceUser user, ContentEntityObject content) {
        watchers.computeIfAbsent(content.getId(), id -> ConcurrentHashMap.newKeySet()).add(user);
    }

    /** the user starts watching the space's content of that type, or all of the space for null */
    public void watchSpace(ConfluenceUser user, Space space, ContentTypeEnum type) {
        watchers.computeIfAbsent(spaceKey(space, type), key -> ConcurrentHashMap.newKeySet()).add(user);
    }

    @Override
    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return notifications(content.getId());
    }

    @Override
    public List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type) {
        return notifications(spaceKey(space, type));
    }

    private List<Notification> notifications(Object key) {
        return watchers.getOrDefault(key, Set.of()).stream().map(Notification::new).toList();
    }

    private static String spaceKey(Space space, ContentTypeEnum type) {
        return space.getKey() + "/" + (type == null ? "" : type.name());
    }
}
