package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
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
import java.util.Map;
import java.util.Set;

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

    public AdhocNotificationService(@ComponentImport MailServerManager mailServerManager,
                                    @ComponentImport VelocityHelperService velocityHelperService,
                                    AppfireQueueService appfireQueueService) {
        this.mailServerManager = mailServerManager;
        this.velocityHelperService = velocityHelperService;
        this.appfireQueueService = appfireQueueService;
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
