/*
 * Describes one approval step of a workflow as a transfer object with public fields. JAXB binds
 * these fields through field access, and both Jackson 2 (com.fasterxml) and Jackson 1
 * (org.codehaus) bind them through their own annotations. The conditions list is polymorphic: in
 * JSON, a "type" property on each entry picks the RestCondition subclass, while XML goes through
 * RestConditionAdapter. Content types are written and read as lowercase strings through the nested
 * enum. Fields are boxed or reference types, so an unset value stays null and can be told apart
 * from false or zero.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "restApproval")
@XmlType(name = "restApproval")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestApproval {

    public String name;
    public Integer weight;
    /**
     * "final" is a Java keyword and cannot be a field name, so JAXB, Jackson 2 and Jackson 1 are
     * each told to use "final" as the external name of isFinal.
     */
    @XmlElement(name = "final")
    @JsonProperty("final")
    @org.codehaus.jackson.annotate.JsonProperty("final")
    public Boolean isFinal;
    public Boolean assignable;
    public Boolean rememberAssignees;
    public String label;
    public String approveLabel;
    public String rejectLabel;
    public String credentials;
    /**
     * Each entry is written through ContentType.toString and read through ContentType.fromString,
     * so the JSON holds "page" or "blogpost".
     */
    public List<RestApproval.ContentType> visibleContentTypes;
    public String description;
    /**
     * The users and groups lists and the allowed-assign lists use the Negated variant of
     * RestItemList, while the preassigned, exclude and selected lists use plain RestItemList.
     */
    public RestItemList.Negated users;
    public RestItemList.Negated groups;
    public RestItemList preassignedUsers;
    public RestItemList preassignedGroups;
    public RestItemList.Negated allowedAssignUsers;
    public RestItemList.Negated allowedAssignGroups;
    public RestItemList exclude;
    public RestItemList selectedApprovers;
    public RestItemList selectedApprover;
    public String minimum;
    public Boolean roles;

    /**
     * Each condition carries a "type" property whose value names its subclass. The names mix
     * lowercase ("haslabel") and camelCase ("hasViewWorkflow") and are matched exactly, so JSON
     * must use these strings verbatim. The Jackson 2 and Jackson 1 lists repeat the same
     * name-to-class pairs, so a new condition kind must be added to both lists to behave alike
     * under either library.
     */
    @XmlElement(name = "conditions")
    @XmlJavaTypeAdapter(RestConditionAdapter.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            // On writing, the name given here is emitted as the "type" value. On reading, it
            // selects the class to instantiate.
            @JsonSubTypes.Type(value = RestCondition.PermissionCondition.class, name = "permission"),
            @JsonSubTypes.Type(value = RestCondition.MetadataCondition.class, name = "metadata"),
            @JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
            @JsonSubTypes.Type(value = RestCondition.StateInDraftSpaceCondition.class, name = "stateindraft"),
            @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),
            @JsonSubTypes.Type(value = RestCondition.PageCondition.class, name = "page"),
            @JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
            @JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
            @JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
            @JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
            @JsonSubTypes.Type(value = RestCondition.ExcludeCondition.class, name = "exclude"),
            @JsonSubTypes.Type(value = RestCondition.HasApprovalCondition.class, name = "hasapproval"),
            @JsonSubTypes.Type(value = RestCondition.ApproverCondition.class, name = "approver"),
            @JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
            @JsonSubTypes.Type(value = RestCondition.ParentHasLabelCondition.class, name = "parenthaslabel"),
            @JsonSubTypes.Type(value = RestCondition.HasViewWorkflowPermissionCondition.class, name = "hasViewWorkflow"),
            @JsonSubTypes.Type(value = RestCondition.StateInitializedCondition.class, name = "stateInitialized"),
            @JsonSubTypes.Type(value = RestCondition.IsValueAsUserSetCondition.class, name = "usersdefined"),
            @JsonSubTypes.Type(value = RestCondition.TitleCondition.class, name = "title"),
            @JsonSubTypes.Type(value = RestCondition.IsHomePageCondition.class, name = "ishomepage"),
            @JsonSubTypes.Type(value = RestCondition.IsOrphanCondition.class, name = "isorphan"),
            @JsonSubTypes.Type(value = RestCondition.IsChildOfCondition.class, name = "ischildof"),
            @JsonSubTypes.Type(value = RestCondition.IsAssignmentCondition.class, name = "isAssignment"),
            @JsonSubTypes.Type(value = RestCondition.IsMinorChangeCondition.class, name = "isminorchange"),
            @JsonSubTypes.Type(value = RestCondition.HasPendingTasksCondition.class, name = "hasPendingTasks"),

            @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space")
    })
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({
            // Jackson 1 is told explicitly to include the type as a property named "type", so its
            // JSON shape matches the Jackson 2 mapping above.
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.PermissionCondition.class, name = "permission"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.MetadataCondition.class, name = "metadata"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateInDraftSpaceCondition.class, name = "stateindraft"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.PageCondition.class, name = "page"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ExcludeCondition.class, name = "exclude"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasApprovalCondition.class, name = "hasapproval"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ApproverCondition.class, name = "approver"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ParentHasLabelCondition.class, name = "parenthaslabel"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasViewWorkflowPermissionCondition.class, name = "hasViewWorkflow"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateInitializedCondition.class, name = "stateInitialized"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsValueAsUserSetCondition.class, name = "usersdefined"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.TitleCondition.class, name = "title"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsHomePageCondition.class, name = "ishomepage"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsOrphanCondition.class, name = "isorphan"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsChildOfCondition.class, name = "ischildof"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsAssignmentCondition.class, name = "isAssignment"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsMinorChangeCondition.class, name = "isminorchange"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasPendingTasksCondition.class, name = "hasPendingTasks"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space")
    })
    public List<RestCondition> conditions;

    /**
     * The lowercase form is kept in one field, and JAXB (through XmlEnumValue) and Jackson
     * (through JsonValue and JsonCreator) are pointed at it.
     */
    @XmlType(name = "approvalContentType")
    @XmlEnum
    public enum ContentType {
        @XmlEnumValue("page")PAGE("page"),
        @XmlEnumValue("blogpost")BLOGPOST("blogpost");
        private final String formatted;
        /**
         * Built once when the enum class initializes, after the constants exist, by keying every
         * constant on its formatted string. Collectors.toMap would throw if two constants shared a
         * string, so each formatted value must stay distinct.
         */
        private static Map<String, ContentType> FORMAT_MAP =
                Stream.of(ContentType.values())
                        .collect(Collectors.toMap(s -> s.formatted, Function.identity()));
        private ContentType(final String formatted) {
            this.formatted = formatted;
        }
        /**
         * Serves as the JSON value, so PAGE is written as "page" rather than the constant name.
         */
        @Override
        @JsonValue @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }
        /**
         * Looks up the exact, case-sensitive string. "blogpost" gives BLOGPOST, while an unknown
         * string such as "Page" throws IllegalArgumentException with that string as its message.
         */
        @JsonCreator @org.codehaus.jackson.annotate.JsonCreator
        public static ContentType fromString(final String string) {
            return Optional.ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

}
