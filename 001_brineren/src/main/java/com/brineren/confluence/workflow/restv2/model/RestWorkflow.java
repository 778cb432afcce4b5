package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A workflow as JSON: the {workflow} macro with the elements written inside it. The id (the workflow's
 * handle) and the active flag describe a stored workflow and are not part of its markup. Properties are the
 * other parameters of the workflow macro, e.g. "label".
 */
@XmlRootElement(name = "restWorkflow")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RestWorkflow {
    public String id;
    public Boolean active;
    public String name;
    public String description;
    public Map<String, String> properties;
    public RestInstructions instructions;
    public List<RestParameter> parameters;
    public List<RestState> states;
    public List<RestTrigger> triggers;
    public RestReadAck readAck;

    /**
     * A workflow parameter, referred to in the workflow as @name@.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestParameter {
        public String name;
        public String type;
        public String value;
        public List<String> options;
        public String description;
        public Boolean edit;
    }

    /**
     * Runs its action markup when its event happens and its conditions hold. Task events may name the task and
     * the state; approval events the approval.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestTrigger {
        public String event;
        public String task;
        public String state;
        public String approval;
        public Boolean partial;
        public Boolean queue;
        public String newEvent;
        /**
         * The conditions a trigger can have in markup; the "type" property selects the kind, as for approvals.
         */
        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
        @JsonSubTypes({
                @JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
                @JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
                @JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
                @JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
                @JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
                @JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups")
        })
        @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
        @org.codehaus.jackson.annotate.JsonSubTypes({
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
                @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups")
        })
        public List<RestCondition> conditions;
        public String action;
    }
}
