/*
 * Builds the notice that a page needs reading and acknowledgement. The subject comes from the page
 * title, and the body from a full page URL and the title, for email or Slack.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class ReadAckCreatedNotification extends Notification {

    public static final String PAGE_TITLE_KEY = "pageTitle";
    public final static String PAGE_PATH_KEY = "pagePath";

    public String getSubject() {
        return HtmlUtils.htmlEscape(ComalaI18nBean.getComalaI18nBean().getText("readack.notification.created.subject",
                new String[] { (String) getContextProperties().get(PAGE_TITLE_KEY) }));
    }

    @Override
    public String getTemplateName() {
        return "read-ack-assigned";
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // The page path is appended to the base URL with no separator, so it needs its own leading
        // "/". A missing path or title makes toString throw NullPointerException.
        final String path = getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY).toString();
        final String title = getContextProperties().get(PAGE_TITLE_KEY).toString();
        switch (notificationMessageSystem) {
        case EMAIL:
            String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
            // For email the whole translated text is escaped, so markup in the message pattern is
            // escaped along with the arguments; Slack gets the text unescaped.
            return HtmlUtils.htmlEscape(ComalaI18nBean.getComalaI18nBean().getText(description,
                    new String[] { path, title }));
        case SLACK:
            String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
            return ComalaI18nBean.getComalaI18nBean().getText(slackDescription,
                    new String[] { path, title });
        }
        throw new IllegalArgumentException("Type notification not valid");
    }
}
