/*
 * Carries the state of a workflow action for REST responses: states, approvals, involved users,
 * templates, contributors, roles and per-key parameter lists, plus flags for parameters, tasks,
 * signing and approval comments. Apart from the public params map, every field is private and
 * exposed through plain getters and setters. These accessors store and return the caller's object
 * references without copying them. JAXB binds the fields directly, and unknown JSON properties are
 * ignored on input.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.InputField;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Jackson 2 and Jackson 1 annotations both ignore unknown properties, so incoming JSON with
 * extra keys is accepted under either library.
 */
@XmlRootElement(name = "action")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown=true)
public class WorkflowAction {
    /**
     * Every list field stays null until its setter is called; nothing initialises it to an empty
     * list.
     */
    private List<String> states;

    private List<Approval> approvals;

    /**
     * This field is deprecated, but its getter and setter are still present, so it is still read
     * and written.
     */
    @Deprecated
    private List<InputField> inputFields;

    private List<User> involvedUsers;

    private List<Template> templates;

    /**
     * The boolean flags default to false when an instance is created with new.
     */
    private boolean showParameters;

    private boolean initParameters;

    private boolean hasParameters;

    private boolean tasksAllowed;

    private boolean adhoc;

    private PageStatus pageStatus;

    private String messageHtml;

    private boolean spaceAdmin;

    private String spaceKey;

    /**
     * The explicit false here is the same value Java would assign by default.
     */
    private boolean requireApprovalComment = false;

    /**
     * The getter and setter for this field are named getESignature and setESignature.
     */
    private String eSignature;

    private boolean hasSigning = false;
    
    /**
     * Reuses the user search result wrapper, so contributors carry the same result list and total
     * size.
     */
    private UsersQuerySearchResults contributors;

	private List<String> roles;
    
    /**
     * The map is public and passed through MapOfListXMLAdapter for XML, because JAXB has no direct
     * binding for a map whose values are lists.
     */
    @XmlElement
    @XmlJavaTypeAdapter(MapOfListXMLAdapter.class)
	public Map<String, List<PageWorkflowParameter>> params;

    public void setStates(List<String> states) {
        this.states = states;
    }

    public void setApprovals(List<Approval> approvals) {
        this.approvals = approvals;
    }

    public List<String> getStates() {
        return states;
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public List<InputField> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<InputField> inputFields) {
        this.inputFields = inputFields;
    }

    public boolean isShowParameters() {
        return showParameters;
    }

    public void setShowParameters(boolean showParameters) {
        this.showParameters = showParameters;
    }

    public boolean isInitParameters() {
        return initParameters;
    }

    public void setInitParameters(boolean initParameters) {
        this.initParameters = initParameters;
    }

    public List<User> getInvolvedUsers() {
        return involvedUsers;
    }

    public void setInvolvedUsers(List<User> involvedUsers) {
        this.involvedUsers = involvedUsers;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public boolean isHasParameters() {
        return hasParameters;
    }

    public void setHasParameters(boolean hasParameters) {
        this.hasParameters = hasParameters;
    }

    public PageStatus getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(PageStatus pageStatus) {
        this.pageStatus = pageStatus;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public boolean isTasksAllowed() {
        return tasksAllowed;
    }

    public void setTasksAllowed(boolean tasksAllowed) {
        this.tasksAllowed = tasksAllowed;
    }

    public String getMessageHtml() {
        return messageHtml;
    }

    public void setMessageHtml(String messageHtml) {
        this.messageHtml = messageHtml;
    }

    public boolean isSpaceAdmin() {
        return spaceAdmin;
    }

    public void setSpaceAdmin(boolean spaceAdmin) {
        this.spaceAdmin = spaceAdmin;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean isRequireApprovalComment() {
        return requireApprovalComment;
    }

    public void setRequireApprovalComment(boolean requireApprovalComment) {
        this.requireApprovalComment = requireApprovalComment;
    }
    
    public UsersQuerySearchResults getContributors() {
        return contributors;
    }

    public void setContributors(UsersQuerySearchResults contributors) {
        this.contributors = contributors;
    }

    /**
     * The signature string is stored as given; the hasSigning flag is kept separately and is not
     * derived from it.
     */
    public String getESignature() {
        return eSignature;
    }

    public void setESignature(String eSignature) {
        this.eSignature = eSignature;
    }

    public boolean isHasSigning() {
        return hasSigning;
    }

    public void setHasSigning(boolean hasSigning) {
        this.hasSigning = hasSigning;
    }
    
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getRoles() {
        return roles;
    }
}
