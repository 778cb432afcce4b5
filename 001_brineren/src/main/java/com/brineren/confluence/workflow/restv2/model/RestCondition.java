/*
 * Defines the transfer types for workflow conditions: a base class with an optional negate flag
 * and a single string value, plus one subclass per condition kind. The subclass itself identifies
 * the kind. When JSON is read, it is chosen from the "type" name mapped in RestApproval. Most
 * subclasses only add constructors that route their argument into value, and a few add extra
 * fields. Every class keeps a no-argument constructor, because JAXB and Jackson instantiate
 * through it before setting the public fields.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Field access lets JAXB bind negate and value, and the same fields in each subclass, without
 * getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestCondition {
    /**
     * Boxed, so an absent flag stays null rather than defaulting to false.
     */
    public Boolean negate;
    /**
     * Holds the subclass-specific operand as one string, such as the permissions, users, states or
     * labels passed to a subclass constructor. It stays null for kinds built only from negate.
     */
    public String value;

    public RestCondition(){}
    /**
     * Used by kinds that take no operand, which leaves value null.
     */
    public RestCondition(Boolean negate) {
        this.negate = negate;
    }
    public RestCondition(String value) {
        this.value = value;
    }
    public RestCondition(Boolean negate, String value) {
        this.negate = negate;
        this.value = value;
    }

    /**
     * The constructor arguments go into the inherited value field, and no fields are added.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PermissionCondition extends RestCondition{
        public PermissionCondition(){}
        public PermissionCondition(String permissions) {
            super(permissions);
        }
        public PermissionCondition(Boolean negate, String permissions) {
            super(negate, permissions);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class UserCondition extends RestCondition{
        public UserCondition(){}
        public UserCondition(String users) {
            super(users);
        }
        public UserCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ExcludeCondition extends RestCondition{
        public ExcludeCondition(){}
        public ExcludeCondition(String users) {
            super(users);
        }
        public ExcludeCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AllowedAssignerUserCondition extends RestCondition{
        public AllowedAssignerUserCondition(){}
        public AllowedAssignerUserCondition(String users) {
            super(users);
        }
        public AllowedAssignerUserCondition(Boolean negate, String users) {
            super(negate, users);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AllowedAssignerGroupCondition extends RestCondition{
        public AllowedAssignerGroupCondition(){}
        public AllowedAssignerGroupCondition(String groups) {
            super(groups);
        }
        public AllowedAssignerGroupCondition(Boolean negate, String groups) {
            super(negate, groups);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PageCondition extends RestCondition{
        public PageCondition(){}
        public PageCondition(String page) {
            super(page);
        }
        public PageCondition(Boolean negate, String page) {
            super(negate, page);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SpaceCondition extends RestCondition{
        public SpaceCondition(){}
        public SpaceCondition(String spaceKey) {
            super(spaceKey);
        }
        public SpaceCondition(Boolean negate, String spaceKey) {
            super(negate, spaceKey);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateCondition extends RestCondition{
        public StateCondition(){}
        public StateCondition(String states) {
            super(states);
        }
        public StateCondition(Boolean negate, String states) {
            super(negate, states);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateInDraftSpaceCondition extends RestCondition{
        public StateInDraftSpaceCondition(){}
        public StateInDraftSpaceCondition(String states) {
            super(states);
        }
        public StateInDraftSpaceCondition(Boolean negate, String states) {
            super(negate, states);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GroupCondition extends RestCondition{
        public GroupCondition(){}
        public GroupCondition(String groups) {
            super(groups);
        }
        public GroupCondition(Boolean negate, String groups) {
            super(negate, groups);
        }
    }

    /**
     * Adds a boxed current flag alongside the approvals string held in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasApprovalCondition extends RestCondition{
        public Boolean current;
        public HasApprovalCondition(){}
        public HasApprovalCondition(String approvals, Boolean current) {
            super(approvals);
            this.current = current;
        }
        public HasApprovalCondition(Boolean negate, String approvals, Boolean current) {
            super(negate, approvals);
            this.current = current;
        }
    }

    /**
     * Adds three fields to the approvers string held in value. They are set directly, because no
     * constructor takes them.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApproverCondition extends RestCondition{
        /**
         * A string, not a number, so whatever text the JSON holds is carried through unchanged.
         */
        public String minimum;
        public ApproveType approveType;
        public String conditionType;
        public ApproverCondition(){}
        public ApproverCondition(String approvers) {
            super(approvers);
        }
        public ApproverCondition(Boolean negate, String approvers) {
            super(negate, approvers);
        }

        /**
         * Each constant keeps a lowercase external name in its own field. Because Enum.name()
         * still returns the constant name, ONE_OR_MANY_APPROVE.name() gives "ONE_OR_MANY_APPROVE"
         * while getName() and toString() give "one_or_many".
         */
        @XmlEnum
        public enum ApproveType {
            @XmlEnumValue("any") ANY_APPROVE("any"),
            @XmlEnumValue("one") ONE_APPROVE("one"),
            @XmlEnumValue("one_or_many") ONE_OR_MANY_APPROVE("one_or_many"),
            @XmlEnumValue("all") ALL_APPROVE("all");
            ApproveType(String name){
                this.name = name;
            }
            private String name;

            public String getName() {
                return name;
            }

            /**
             * Used as the JSON value, so JSON carries "any", "one", "one_or_many" or "all".
             */
            @Override
            @JsonValue @org.codehaus.jackson.annotate.JsonValue
            public String toString() {
                return this.name;
            }
            /**
             * Scans the constants for an exact, case-sensitive match on the lowercase name. For
             * example, "all" gives ALL_APPROVE.
             */
            @JsonCreator @org.codehaus.jackson.annotate.JsonCreator
            public static ApproveType parse(String type){
                for (ApproveType approveType : values()) {
                    if(approveType.name.equals(type)){
                        return approveType;
                    }
                }
                // Unknown text and null input both end here, so an unrecognised approveType is
                // read as null instead of failing.
                return null;
            }
        }
    }
    

    /**
     * Holds the labels string in value. ParentHasLabelCondition below has the same shape and
     * differs only by its type name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasLabelCondition extends RestCondition{
        public HasLabelCondition(){}
        public HasLabelCondition(String labels) {
            super(labels);
        }
        public HasLabelCondition(Boolean negate, String labels) {
            super(negate, labels);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParentHasLabelCondition extends RestCondition{
        public ParentHasLabelCondition(){}
        public ParentHasLabelCondition(String labels) {
            super(labels);
        }
        public ParentHasLabelCondition(Boolean negate, String labels) {
            super(negate, labels);
        }
    }

    /**
     * value holds the constructor's referredValue, and the four added fields hold the rest of the
     * comparison settings passed to the full constructor.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MetadataCondition extends RestCondition{
        public String comparedValue;
        public Boolean greaterThan;
        public Boolean lessThan;
        public Boolean supplierReference;

        public MetadataCondition(){}
        public MetadataCondition(Boolean negate, String referredValue, String comparedValue, Boolean greaterThan, Boolean lessThan, Boolean supplierReference) {
            super(negate, referredValue);
            this.comparedValue = comparedValue;
            this.greaterThan = greaterThan;
            this.lessThan = lessThan;
            this.supplierReference = supplierReference;
        }
    }

    /**
     * Carries only the negate flag. The same holds for the state-initialized, home-page, orphan,
     * assignment, minor-change and pending-tasks kinds below.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasViewWorkflowPermissionCondition extends RestCondition{
        public HasViewWorkflowPermissionCondition(){}
        public HasViewWorkflowPermissionCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateInitializedCondition extends RestCondition{
        public StateInitializedCondition(){}
        public StateInitializedCondition(Boolean negate) {
            super(negate);
        }
    }

    /**
     * Holds the valueNames string in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsValueAsUserSetCondition extends RestCondition{
        public IsValueAsUserSetCondition(){}
        public IsValueAsUserSetCondition(String valueNames) {
            super(valueNames);
        }
        public IsValueAsUserSetCondition(Boolean negate, String valueNames) {
            super(negate, valueNames);
        }
    }

    /**
     * Holds the title string in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TitleCondition extends RestCondition{
        public TitleCondition(){}
        public TitleCondition(String title) {
            super(title);
        }
        public TitleCondition(Boolean negate, String title) {
            super(negate, title);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsHomePageCondition extends RestCondition{
        public IsHomePageCondition(){}
        public IsHomePageCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsOrphanCondition extends RestCondition{
        public IsOrphanCondition(){}
        public IsOrphanCondition(Boolean negate) {
            super(negate);
        }
    }

    /**
     * Holds the parentName string in value.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsChildOfCondition extends RestCondition{
        public IsChildOfCondition(){}
        public IsChildOfCondition(String parentName) {
            super(parentName);
        }
        public IsChildOfCondition(Boolean negate, String parentName) {
            super(negate, parentName);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsAssignmentCondition extends RestCondition{
        public IsAssignmentCondition(){}
        public IsAssignmentCondition(Boolean negate) {
            super(negate);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IsMinorChangeCondition extends RestCondition{
        public IsMinorChangeCondition(){}
        public IsMinorChangeCondition(Boolean negate) {
            super(negate);
        }
    }

    /**
     * Carries only the negate flag. value stays null, so a writer that drops null fields leaves it
     * out entirely.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HasPendingTasksCondition extends RestCondition{
        public HasPendingTasksCondition(){}
        public HasPendingTasksCondition(Boolean negate) {
            super(negate);
        }
    }
}
