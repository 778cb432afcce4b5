/*
 * Sends the one-time password signing email when a signing config request event is published. The
 * event publisher is passed to the WorkflowsListener base, and the handler uses the two injected
 * services. It resolves the token's user key to a Confluence user through UserAccessor and sends
 * that one user an email whose context holds a validation link built from the token's UUID. When
 * no user matches the key, it logs a warning and sends nothing.
 */
package com.brineren.confluence.workflow.esignatures.listener;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.model.SigningTokenNotification;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.esignatures.events.OneTimePasswordSigningConfigRequested;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;

import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EsignaturesEventListener extends WorkflowsListener {

    private static final Logger log = LoggerFactory.getLogger(EsignaturesEventListener.class);


    private final AdhocNotificationService adhocNotificationService;
    private final UserAccessor userAccessor;

    public EsignaturesEventListener(@ComponentImport final EventPublisher eventPublisher,
                                    final AdhocNotificationService adhocNotificationService,
                                    @ComponentImport final UserAccessor userAccessor) {
        super(eventPublisher);
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
    }


    @EventListener
    public void notifyOneTimePasswordSigningCreated(@NotNull final OneTimePasswordSigningConfigRequested event) {
        SigningTokenNotification email = new SigningTokenNotification();
        SigningToken token = event.getToken();
        // The token's user key string is wrapped as a SAL UserKey for the lookup; a key with no
        // matching user takes the warning branch below.
        UserKey userKey = new UserKey(token.getUserKey());
        ConfluenceUser destinationUser = userAccessor.getUserByKey(userKey);
        if (destinationUser != null) {
            // Only the path and query are set here: the token validation action with the token's
            // UUID as the uuid parameter, exposed to the email under the signingActionPath
            // property.
            email.addContextProperty("signingActionPath", "/users/signing/validateToken.action?uuid=" + token.getUuid());
            // The recipient set holds exactly this one user.
            adhocNotificationService.sendSimpleEmail(email, Collections.singleton(destinationUser), null);
        } else {
            log.warn("Cannot find user {}, OTP signature creation email not sent", userKey);
        }
    }


}
