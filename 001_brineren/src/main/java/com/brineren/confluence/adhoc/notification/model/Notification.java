/*
 * Abstract base for notifications: each subclass turns the entity id and the string-keyed context
 * map, filled through addContextProperty, into a subject, a template name and a body for email or
 * Slack. getContextProperties hands out the map itself, so callers can change it directly.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class Notification {
    public final static String ACTIVITY_DESCRIPTION_I18N = "activityDescription";
    public final static String SLACK_ACTIVITY_DESCRIPTION_I18N = "slackActivityDescription";

    /**
     * Id of the entity the notification is about.
     */
    protected long entityId;

    /** Subject of the email. **/
    public abstract String getSubject();

    /**
     * Name of the velocity template. Used to construct the templateLocation.
     */
    public abstract String getTemplateName();

    public abstract String getBody(final MessageSystem notificationMessageSystem);

    public String getTemplateLocation() {
        return "/templates/adhocworkflows/email/" + getTemplateName() + ".vm";
    }

    /**
     * Being a HashMap, putting a key twice keeps only the last value, and null keys and values are
     * accepted.
     */
    protected Map<String, Object> contextProperties = new HashMap<>();

    /**
     * Id of the entity for which is the notification.
     */
    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void addContextProperty(final String key, final Object value) {
        contextProperties.put(key, value);
    }

    public Map<String, Object> getContextProperties() {
        return contextProperties;
    }

    protected String getBaseUrl() {
        // Strips one trailing slash so that subclasses can append paths that begin with "/". A
        // base URL ending in "//" keeps one slash, and a null or blank value comes back unchanged.
        final String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            return domainName.substring(0, domainName.length() - 1);
        }
        return domainName;
    }

    public static enum MessageSystem {
        SLACK, EMAIL;
    }

}
