/*
 * Builds task notifications where the caller picks the subject text key through the constructor
 * and the template stays "task-event". The subject and body read the task name, id, assignee,
 * completer and due date from the context map as Strings. The body links to the task on the page
 * whose id is the entity id.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class TaskNotification extends Notification {

    protected static final String DEFAULT_TASK_TEMPLATE = "task-event";

    public static final String TASK_NAME_KEY = "taskName";
    public static final String TASK_ID_KEY = "taskId";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String COMPLETER_KEY = "completer";
    public static final String DUE_DATE_KEY = "dueDate";

    protected String subjectI18n;

    public TaskNotification(final String subjectI18n) {
        this.subjectI18n = subjectI18n;
    }

    @Override
    public String getSubject() {
        // The subject key is filled with the task name as {0}, the assignee as {1} and the
        // completer as {2}. A value that is not a String throws ClassCastException, and the
        // finished text is escaped.
        return HtmlUtils.htmlEscape(ComalaI18nBean.getComalaI18nBean().getText(
                        subjectI18n,
                        new String[] { (String) getContextProperties().get(TASK_NAME_KEY),
                                (String) getContextProperties().get(ASSIGNEE_KEY),
                                (String) getContextProperties().get(COMPLETER_KEY) }));
    }

    @Override
    public String getTemplateName() {
        return DEFAULT_TASK_TEMPLATE;
    }

    @Override
    public String getBody(final MessageSystem notificationMessageSystem) {
        long pageId = getEntityId();
        String taskId = (String) getContextProperties().get(TASK_ID_KEY);
        String taskName = HtmlUtils.htmlEscape((String) getContextProperties().get(TASK_NAME_KEY));
        String assignee = (String) getContextProperties().get(ASSIGNEE_KEY);
        String dueDate = (String) getContextProperties().get(DUE_DATE_KEY);
        // The whole URL is escaped for both channels. Page 42 with task "7" gives
        // ".../pages/viewpage.action?pageId=42&amp;task=7", and a missing task id gives
        // "task=null".
        String path = HtmlUtils.htmlEscape(getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId + "&task=" + taskId);

        // Both channels get the same four arguments in the same order and differ only in the
        // description key they read; the assignee and due date stay unescaped.
        switch (notificationMessageSystem) {
        case EMAIL:
            String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
            return ComalaI18nBean.getComalaI18nBean().getText(description, new String[] { taskName, path, assignee, dueDate });
        case SLACK:
            String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
            return ComalaI18nBean.getComalaI18nBean().getText(slackDescription, new String[] { taskName, path, assignee, dueDate });
        }
        throw new IllegalArgumentException("Type notification not valid");
    }
}
