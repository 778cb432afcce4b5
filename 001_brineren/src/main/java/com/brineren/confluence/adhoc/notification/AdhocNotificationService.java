package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.task.Task;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.dataextractor.queue.AppfireQueueService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The plugin's e-mail notifications: the mail server they go through and the sender name they carry.
 */
@Component
public class AdhocNotificationService {

    private final MailServerManager mailServerManager;
    private final VelocityHelperService velocityHelperService;
    private final AppfireQueueService appfireQueueService;
    private final NotificationManager notificationManager;
    private final PermissionManager permissionManager;
    private final PageManager pageManager;

    public AdhocNotificationService(@ComponentImport MailServerManager mailServerManager,
                                    @ComponentImport VelocityHelperService velocityHelperService,
                                    AppfireQueueService appfireQueueService,
                                    @ComponentImport NotificationManager notificationManager,
                                    @ComponentImport PermissionManager permissionManager,
                                    @ComponentImport PageManager pageManager) {
        this.mailServerManager = mailServerManager;
        this.velocityHelperService = velocityHelperService;
        this.appfireQueueService = appfireQueueService;
        this.notificationManager = notificationManager;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
    }

    /**
     * The default outgoing mail server, or null when none is configured.
     */
    public SMTPMailServer getMailServer() {
        return mailServerManager.getDefaultSMTPMailServer();
    }

    /**
     * The sender name of mail sent on behalf of the user: the user's full name, or null (the server's
     * address alone) for an anonymous user.
     */
    public String getServerFromName(ConfluenceUser user) {
        return user == null ? null : user.getFullName();
    }

    /**
     * The users watching the page or blog post and, with includeSpaceWatchers, those watching its space (the content
     * type spaceWatchType of it, or all of it for null); without excludedUser, and, when a permission is given, only
     * those who hold it on the page.
     */
    public Set<ConfluenceUser> getContentWatchers(AbstractPage page, @Nullable ConfluenceUser excludedUser, boolean includeSpaceWatchers,
                                                  @Nullable ContentTypeEnum spaceWatchType, @Nullable Permission permission) {
        Set<ConfluenceUser> watchers = new LinkedHashSet<>();
        notificationManager.getNotificationsByContent(page).forEach(watch -> watchers.add(watch.getReceiver()));
        if (includeSpaceWatchers && page.getSpace() != null) {
            notificationManager.getNotificationsBySpaceAndType(page.getSpace(), spaceWatchType).forEach(watch -> watchers.add(watch.getReceiver()));
        }
        watchers.remove(null);
        if (excludedUser != null) {
            watchers.remove(excludedUser);
        }
        if (permission != null) {
            watchers.removeIf(user -> !permissionManager.hasPermission(user, permission, page));
        }
        return watchers;
    }

    /**
     * Sends the notification, as {@link #sendEmail(Notification, Set)} does, to those of the users who hold the
     * permission on the content: the given one, or for null the page or blog post whose id the notification carries.
     */
    public void sendEmail(Notification notification, Set<ConfluenceUser> users, Permission permission, @Nullable AbstractPage content) {
        AbstractPage target = content != null ? content : pageManager.getAbstractPage(notification.getEntityId());
        sendEmail(notification, users.stream().filter(user -> target != null && permissionManager.hasPermission(user, permission, target))
                .collect(Collectors.toSet()));
    }

    /**
     * Queues, on the "mail" queue, the notification for each of the users who has an e-mail address:
     * its view rendered with its context properties, its subject and its e-mail body ("subject",
     * "body").
     */
    public void sendEmail(Notification notification, Set<ConfluenceUser> users) {
        String subject = notification.getSubject();
        Map<String, Object> context = new HashMap<>(notification.getContextProperties());
        context.put("subject", subject);
        context.put("body", notification.getBody(Notification.MessageSystem.EMAIL));
        String body = velocityHelperService.getRenderedTemplate(notification.getTemplateLocation(), context);
        SMTPMailServer mailServer = getMailServer();
        for (ConfluenceUser user : users) {
            if (user == null || StringUtils.isBlank(user.getEmail())) {
                continue;
            }
            ConfluenceMailQueueItem queueItem = new ConfluenceMailQueueItem(user.getEmail(), subject, body, "text/html");
            queueItem.setFromAddress(mailServer != null ? mailServer.getDefaultFrom() : "");
            queueItem.setFromName(getServerFromName(AuthenticatedUserThreadLocal.get()));
            appfireQueueService.addTask("mail", (Task & Serializable) queueItem::send);
        }
    }

    /**
     * Queues, on the "mail" queue, the notification for each of the users who has an e-mail address, in
     * the name of the sender (null: the server's address alone): its view rendered with its context
     * properties, its subject ("subject") and the site's base URL ("baseUrl") for the links it names.
     */
    public void sendSimpleEmail(Notification notification, Set<ConfluenceUser> users, ConfluenceUser sender) {
        String subject = notification.getSubject();
        Map<String, Object> context = new HashMap<>(notification.getContextProperties());
        context.put("subject", subject);
        context.put("baseUrl", StringUtils.removeEnd(GeneralUtil.getGlobalSettings().getBaseUrl(), "/"));
        String body = velocityHelperService.getRenderedTemplate(notification.getTemplateLocation(), context);
        SMTPMailServer mailServer = getMailServer();
        for (ConfluenceUser user : users) {
            if (user == null || StringUtils.isBlank(user.getEmail())) {
                continue;
            }
            ConfluenceMailQueueItem queueItem = new ConfluenceMailQueueItem(user.getEmail(), subject, body, "text/html");
            queueItem.setFromAddress(mailServer != null ? mailServer.getDefaultFrom() : "");
            queueItem.setFromName(getServerFromName(sender));
            appfireQueueService.addTask("mail", (Task & Serializable) queueItem::send);
        }
    }
}
