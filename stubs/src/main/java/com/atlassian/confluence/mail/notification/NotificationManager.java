// Stand-in for Confluence's notification manager: who watches a page or blog post, and who watches a space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface NotificationManager {
    /** the watches of the page or blog post */
    List<Notification> getNotificationsByContent(ContentEntityObject content);

    /** the watches of the space for that content type; for null, the watches of the whole space */
    List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type);
}
