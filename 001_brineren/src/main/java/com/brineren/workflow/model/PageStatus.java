/*
 * Carries the workflow status of a page for display: current and published state names,
 * descriptions and colours, many boolean UI switches, counts, expiry data, messages and tasks.
 * Every non-static field is bound to XML under a status element, so each one travels in that form.
 * toAjsParams writes only a subset of these values as hidden HTML inputs. It calls
 * getHoverDescription, so the hover text and the page markup come from the same fields. Callers
 * fill an instance through the constructor and setters before rendering. Both toAjsParams and
 * getHoverDescription look up the shared i18n bean on each call.
 */
package com.brineren.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.rest.model.Message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

@XmlRootElement( name="status" )
@XmlAccessorType(XmlAccessType.FIELD)
public class PageStatus {

    private String stateName;
    private String stateComment;
    private String stateDescription;
    private String stateColour;
    /**
     * Output separately from hasFinalState; toAjsParams also uses it to choose the alternate-view
     * title.
     */
    private boolean finalState;
    private boolean versionsCompleted;
    private String assignee;

    private String publishedStateName;
    private String publishedStateDescription;
    private String publishedStateColour;

    private String alternateViewStateName;
    private String alternateViewUrl;
    private boolean hasFinalState;
    private boolean publishedView;
    /**
     * Has a setter but no getter; in this class it is read only by toAjsParams, which writes it
     * under the id workflowAdmin.
     */
    private boolean admin;

    /**
     * Final and created once, so addMessage and addMessages append to this one list for the
     * object's life.
     */
    private final List<Message> messages = new ArrayList<>();

    private int activeTasks;
    /**
     * Written by toAjsParams under the id approvalMinQuery, not under its own name.
     */
    private int userSearchMinCharacters;
    private boolean taskable;
    private boolean pageAssignable;
    private boolean adhoc;
    private boolean activityVisible;
    private boolean actionable;
    private boolean hideStates;
    private boolean displayProgressTracker;
    private boolean updatePageStatus;
    private boolean showDocumentActivity;

    /**
     * Read only by getHoverDescription, where it fills the expiry message; expirationDateValue is
     * a separate field and is not used there.
     */
    private String expirationDate;
    private String expirationDateValue;
    private boolean changeExpirationDate;
    /**
     * Selects whether getHoverDescription uses the expired or the expires message.
     */
    private boolean expired;
    private List<String> orderedWorkflowStates;

    private List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks;

    public PageStatus() {}
    /**
     * Sets the four values passed in; every other field keeps its default of false, zero or null
     * until a setter runs.
     */
    public PageStatus(String stateName, boolean finalState, int userSearchMinCharacters, boolean showDocumentActivity) {
        this();
        this.stateName = stateName;
        this.finalState = finalState;
        this.userSearchMinCharacters = userSearchMinCharacters;
        this.showDocumentActivity = showDocumentActivity;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isVersionsCompleted() {
        return versionsCompleted;
    }

    public void setVersionsCompleted(boolean versionsCompleted) {
        this.versionsCompleted = versionsCompleted;
    }

    public String getAlternateViewStateName() {
        return alternateViewStateName;
    }

    public void setAlternateViewStateName(String alternateViewStateName) {
        this.alternateViewStateName = alternateViewStateName;
    }

    public String getAlternateViewUrl() {
        return alternateViewUrl;
    }

    public void setAlternateViewUrl(String alternateViewUrl) {
        this.alternateViewUrl = alternateViewUrl;
    }

    public void addMessage(Message message)
    {
        messages.add(message);
    }

    public void addMessages(List<Message> messages)
    {
        // Appends every element in the given order; a null list throws NullPointerException from
        // ArrayList.addAll.
        this.messages.addAll(messages);
    }

    public List<Message> getMessages()
    {
        // Returns the internal list itself, so a caller's changes to it alter this object's
        // messages.
        return messages;
    }

    public int getActiveTasks()
    {
        return activeTasks;
    }

    public void setActiveTasks(int activeTasks)
    {
        this.activeTasks = activeTasks;
    }

    /**
     * Builds a hidden fieldset with one hidden input per value, looked up by id. Text values are
     * HTML-escaped and left out when null, while booleans and ints are always written. For
     * example, stateName "A & B" is written as value="A &amp; B".
     */
    public String toAjsParams()
    {
        StringBuffer sb = new StringBuffer("<fieldset class=\"hidden parameters\">\n");
        // Null text stays null after htmlEscape and is then skipped by append, so such inputs are
        // absent from the output.
        append(sb, "stateName", htmlEscape(stateName));
        append(sb, "stateDescription", htmlEscape(stateDescription));
        // The hover text is built first and escaped only here, so its i18n output is escaped along
        // with the description.
        append(sb, "hoverDescription", htmlEscape(getHoverDescription()));
        append(sb, "finalState", finalState);
        append(sb, "hasFinalState", hasFinalState);
        append(sb, "publishedView", publishedView);
        append(sb, "taskable", taskable);
        append(sb, "activeTasks", activeTasks);
        append(sb, "pageAssignable", pageAssignable);
        append(sb, "workflowAdmin", admin);
        // Evaluated at render time from the current thread's authenticated user, not from any
        // stored field.
        append(sb, "anonymous", AuthenticatedUserThreadLocal.get() == null);
        append(sb, "alternateViewStateName", htmlEscape(alternateViewStateName));
        append(sb, "alternateViewUrl", htmlEscape(alternateViewUrl));
        append(sb, "activityVisible", activityVisible);
        append(sb, "approvalMinQuery", userSearchMinCharacters);
        append(sb, "showDocumentActivity", showDocumentActivity);


        ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
        // A final state gets the latest-view title key and any other state gets the published-view
        // title key, both written under the id alternateViewTitle.
        if (finalState)
        {
            append(sb, "alternateViewTitle", i18nBean.getText("adhocworkflows.alt-view.latest.button.title"));
        }
        else
        {
            append(sb, "alternateViewTitle", i18nBean.getText("adhocworkflows.alt-view.published.button.title"));
        }

        return sb.append("</fieldset>").toString();
    }

    /**
     * Skips null values and otherwise writes one hidden input with the value's toString. For
     * example, field "activeTasks" with 3 gives input type hidden, id activeTasks, value 3. The
     * field id is inserted without escaping, and no newline separates the inputs.
     */
    private StringBuffer append(StringBuffer sb, String field, Object value)
    {
        if (value != null)
        {
            sb.append("<input type=\"hidden\" id=\"" + field + "\" value=\"").append(value).append("\"/>");
        }
        return sb;
    }

    private String htmlEscape(String value)
    {
        // A blank string is returned unchanged, so null stays null and is dropped by append, while
        // "" or whitespace is written as is.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        // Replaces HTML special characters with entities, for example "<b>" becomes "&lt;b&gt;".
        return HtmlUtils.htmlEscape(value);
    }

    public boolean isHasFinalState() {
        return hasFinalState;
    }

    public void setHasFinalState(boolean hasFinalState) {
        this.hasFinalState = hasFinalState;
    }

    public boolean isPublishedView() {
        return publishedView;
    }

    public void setPublishedView(boolean publishedView) {
        this.publishedView = publishedView;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public boolean isUpdatePageStatus() {
        return updatePageStatus;
    }

    public void setUpdatePageStatus(boolean updatePageStatus) {
        this.updatePageStatus = updatePageStatus;
    }

    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public boolean isPageAssignable() {
        return pageAssignable;
    }

    public void setPageAssignable(boolean pageAssignable) {
        this.pageAssignable = pageAssignable;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getStateComment() {
        return stateComment;
    }

    public void setStateComment(String stateComment) {
        this.stateComment = stateComment;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void setActivityVisible(boolean activityVisible) {
        this.activityVisible = activityVisible;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    /**
     * Joins the state description and an expiry message, with a space between them only when both
     * are present. For example, description "Review" with expirationDate "X", not expired, gives
     * "Review " followed by the expires text with X filled in. When both parts are absent, the
     * state name is used instead.
     */
    public String getHoverDescription()
    {
        StringBuilder hoverDescription = new StringBuilder();

        // Blank descriptions count as absent, so whitespace never leads the hover text.
        if (StringUtils.isNotBlank(stateDescription))
        {
            hoverDescription.append(stateDescription);
        }

        // The expiry part appears only when an expiration date is set; the expired flag alone adds
        // nothing.
        if (StringUtils.isNotBlank(expirationDate))
        {

            String expiration = "";
            ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
            if (expired)
            {
                expiration = i18nBean.getText("approvalsworkflow.approvals.info.expired", new String[] { expirationDate });
            }
            else
            {
                expiration = i18nBean.getText("approvalsworkflow.approvals.info.expires", new String[] { expirationDate });
            }

            if (hoverDescription.length() > 0) {
                hoverDescription.append(" ");
            }

            hoverDescription.append(expiration);

        }

        // Checked after both parts, so the state name is used only when neither a description nor
        // an expiry date is present.
        if (hoverDescription.length() == 0) {
            hoverDescription.append(stateName);
        }

        return hoverDescription.toString();
    }

    public void setStateDescription(String stateDescription) {
        this.stateDescription = stateDescription;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isHideStates() {
        return hideStates;
    }

    public void setHideStates(boolean hideStates) {
        this.hideStates = hideStates;
    }

    public List<String> getOrderedWorkflowStates() {
        return orderedWorkflowStates;
    }

    public void setOrderedWorkflowStates(List<String> orderdWorkflowStates) {
        // The list is stored as given, not copied.
        this.orderedWorkflowStates = orderdWorkflowStates;
    }

    public boolean isDisplayProgressTracker() {
        return displayProgressTracker;
    }

    public void setDisplayProgressTracker(boolean displayProgressTracker) {
        this.displayProgressTracker = displayProgressTracker;
    }

    public List<com.brineren.confluence.adhoctasks.rest.model.Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks) {
        this.tasks = tasks;
    }

    public boolean isChangeExpirationDate() {
        return changeExpirationDate;
    }

    public void setChangeExpirationDate(boolean changeExpirationDate) {
        this.changeExpirationDate = changeExpirationDate;
    }

    public String getExpirationDateValue() {
        return expirationDateValue;
    }

    public void setExpirationDateValue(String expirationDateValue) {
        this.expirationDateValue = expirationDateValue;
    }

    public String getPublishedStateName() {
        return publishedStateName;
    }

    public void setPublishedStateName(String publishedStateName) {
        this.publishedStateName = publishedStateName;
    }

    public String getPublishedStateDescription() {
        return publishedStateDescription;
    }

    public void setPublishedStateDescription(String publishedStateDescription) {
        this.publishedStateDescription = publishedStateDescription;
    }

    public String getStateColour() {
        return stateColour;
    }

    public void setStateColour(String stateColour) {
        this.stateColour = stateColour;
    }

    public String getPublishedStateColour() {
        return publishedStateColour;
    }

    public void setPublishedStateColour(String publishedStateColour) {
        this.publishedStateColour = publishedStateColour;
    }

    /**
     * @return the userSearchMinCharacters
     */
    public int getUserSearchMinCharacters()
    {
        return userSearchMinCharacters;
    }
    
    /**
     * @return the showDocumentActivity
     */
    public boolean isShowDocumentActivity()
    {
        return showDocumentActivity;
    }
}
