/*
 * Supplies a fixed translated subject and the "otp-email" template for a one-time signing code
 * mail; it reads no context values.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

public class SigningTokenNotification extends Notification {

    @Override
    public String getSubject() {
        return ComalaI18nBean.getComalaI18nBean()
                .getText("brineren.esignatures.signing.otp.mail.subject");
    }

    @Override
    public String getTemplateName() {
        return "otp-email";
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // Returns null whichever channel is asked for.
        return null;
    }
}
