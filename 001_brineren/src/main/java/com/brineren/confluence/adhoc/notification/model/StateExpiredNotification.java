package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class StateExpiredNotification extends Notification {

    public static final String STATE_NAME = "stateName";
    public static final String PAGE_TITLE_KEY = "pageTitle";
    public final static String PAGE_PATH_KEY = "pagePath";

    public String getSubject() {
        return HtmlUtils.htmlEscape(ComalaI18nBean.getComalaI18nBean().getText("com.brineren.state.notification.expired.subject",
                new String[] { (String) getContextProperties().get(STATE_NAME),
                        (String) getContextProperties().get(PAGE_TITLE_KEY) }));
    }

    @Override
    public String getTemplateName() {
        return "state-expired";
    }

    @Override
    public String getBody(final MessageSystem notificationMessageSystem) {
        // The state name and path are escaped before the switch, so Slack also receives the
        // escaped forms; "A & B" becomes "A &amp; B". The title is escaped for email only.
        String stateName = HtmlUtils.htmlEscape((String) getContextProperties().get(STATE_NAME));
        String title = (String) getContextProperties().get(PAGE_TITLE_KEY);
        // A missing page path throws NullPointerException. The "&" characters in the URL become
        // "&amp;".
        String path = HtmlUtils.htmlEscape(getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY).toString());
        switch (notificationMessageSystem) {
        case EMAIL:
            String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
            return ComalaI18nBean.getComalaI18nBean().getText(description,
                    new String[] { stateName, path, HtmlUtils.htmlEscape(title) });
        case SLACK:
            String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
            return ComalaI18nBean.getComalaI18nBean().getText(slackDescription, new String[] { stateName, path, title });
        }
        throw new IllegalArgumentException("Type notification not valid");
    }
}
