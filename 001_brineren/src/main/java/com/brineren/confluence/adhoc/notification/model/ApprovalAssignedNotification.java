/*
 * Builds the message for an approval assigned to a user from values in the shared context map. The
 * subject uses the approval name and page title. The body uses the approval name and a page link
 * that carries an approval id. Email fills its pattern with HTML-escaped arguments, while Slack
 * gets them raw. Callers must put the approval name, assignee, page title and description keys in
 * the map before asking for a subject or body.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class ApprovalAssignedNotification extends Notification {

    public static final String APPROVAL_NAME_KEY = "approvalName";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String NOTE_KEY = "assignmentNoteHtml";

    public String getSubject() {
        return HtmlUtils.htmlEscape(ComalaI18nBean.getComalaI18nBean()
                .getText(
                        "com.brineren.approval.notification.assigned.subject",
                        new String[] { (String) getContextProperties().get(APPROVAL_NAME_KEY),
                                (String) getContextProperties().get(PAGE_TITLE_KEY) }));
    }

    @Override
    public String getTemplateName() {
        return "approval-assigned";
    }

    @Override
    public String getBody(final MessageSystem notificationMessageSystem) {

        final ConfluenceUser assignee = (ConfluenceUser) getContextProperties().get(ASSIGNEE_KEY);
        // The id joins the hash codes of the approval name and the assignee's user name, so the
        // same pair always gives the same id. For String names "a" and "b" it is
        // "approvalv2-97-98", and a negative hash adds a second dash. A missing name or assignee
        // throws NullPointerException.
        String approvalId = "approvalv2-" + getContextProperties().get(APPROVAL_NAME_KEY).hashCode() + "-"
                + assignee.getName().hashCode();
        String approvalLinkHtml = getBaseUrl() + "/pages/viewpage.action?pageId=" + getEntityId() + "&approval="
                + approvalId;
        switch (notificationMessageSystem) {
            case EMAIL:
                String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean()
                        .getText(
                                description,
                                new String[] {
                                        HtmlUtils.htmlEscape((String) getContextProperties().get(APPROVAL_NAME_KEY)),
                                        HtmlUtils.htmlEscape(approvalLinkHtml) });
            case SLACK:
                String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(slackDescription,
                        new String[] { (String) getContextProperties().get(APPROVAL_NAME_KEY), approvalLinkHtml });
        }
        throw new IllegalArgumentException("Type notification not valid");
    }

}
