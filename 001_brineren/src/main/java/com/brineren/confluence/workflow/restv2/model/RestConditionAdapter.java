/*
 * Converts workflow conditions between a list of typed RestCondition subclasses and a list of flat
 * AdaptedRestCondition records that name the subtype with a string. unmarshal turns each record's
 * type string into a new instance through createConditionInstance, then copies the shared fields
 * and the fields that belong to that subtype. marshal goes the other way, using getTypeName to
 * pick the string. The two string tables must stay in step: a type added to only one of them
 * cannot be read back after it is written. The adapter keeps no state between calls.
 */
package com.brineren.confluence.workflow.restv2.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * The first type argument is the flat form that is read and written, and the second is the typed
 * form held in memory; JAXB calls unmarshal and marshal to move between them.
 */
public class RestConditionAdapter extends XmlAdapter<List<RestConditionAdapter.AdaptedRestCondition>, List<RestCondition>> {

    @Override
    public List<RestCondition> unmarshal(List<AdaptedRestCondition> adaptedConditions) {
        List<RestCondition> conditions = new ArrayList<>();
        for (AdaptedRestCondition adaptedCondition : adaptedConditions) {
            // The lookup is an exact, case-sensitive string match: "hasapproval" gives a
            // HasApprovalCondition, but "HasApproval" gives null, and a null type makes the String
            // switch throw a NullPointerException.
            RestCondition condition = createConditionInstance(adaptedCondition.type);
            if (condition == null) {
                // A single unknown entry aborts the whole list, so the caller gets no partial
                // result.
                throw new IllegalArgumentException("Unknown condition type: " + adaptedCondition.type);
            }
            // negate and value exist on every subtype and are copied as they are, nulls included.
            condition.negate = adaptedCondition.negate;
            condition.value = adaptedCondition.value;

            // Only three subtypes carry extra fields; for the others, values such as current or
            // minimum on the record are dropped, so a "user" record with minimum "2" loses that
            // minimum.
            if (condition instanceof RestCondition.HasApprovalCondition) {
                RestCondition.HasApprovalCondition approvalCondition = (RestCondition.HasApprovalCondition) condition;
                approvalCondition.current = adaptedCondition.current;
            } else if (condition instanceof RestCondition.ApproverCondition) {
                RestCondition.ApproverCondition approverCondition = (RestCondition.ApproverCondition) condition;
                approverCondition.minimum = adaptedCondition.minimum;
                approverCondition.approveType = adaptedCondition.approveType;
                approverCondition.conditionType = adaptedCondition.conditionType;
            } else if (condition instanceof RestCondition.MetadataCondition) {
                RestCondition.MetadataCondition metadataCondition = (RestCondition.MetadataCondition) condition;
                metadataCondition.comparedValue = adaptedCondition.comparedValue;
                metadataCondition.greaterThan = adaptedCondition.greaterThan;
                metadataCondition.lessThan = adaptedCondition.lessThan;
                metadataCondition.supplierReference = adaptedCondition.supplierReference;
            }

            conditions.add(condition);
        }
        return conditions;
    }

    @Override
    public List<AdaptedRestCondition> marshal(List<RestCondition> conditions) {
        List<AdaptedRestCondition> adaptedRestConditions = new ArrayList<>();
        for (RestCondition condition : conditions) {
            AdaptedRestCondition adaptedRestCondition = new AdaptedRestCondition();
            // A subclass that getTypeName does not list gets a null type here, and unmarshal then
            // rejects that record.
            adaptedRestCondition.type = getTypeName(condition);
            adaptedRestCondition.negate = condition.negate;
            adaptedRestCondition.value = condition.value;

            // Fields outside the matching branch stay null on the record, so each record holds
            // only the fields of its own subtype.
            if (condition instanceof RestCondition.HasApprovalCondition) {
                RestCondition.HasApprovalCondition approvalCondition = (RestCondition.HasApprovalCondition) condition;
                adaptedRestCondition.current = approvalCondition.current;

            } else if (condition instanceof RestCondition.ApproverCondition) {
                RestCondition.ApproverCondition approverCondition = (RestCondition.ApproverCondition) condition;
                adaptedRestCondition.minimum = approverCondition.minimum;
                adaptedRestCondition.approveType = approverCondition.approveType;
                adaptedRestCondition.conditionType = approverCondition.conditionType;
            } else if (condition instanceof RestCondition.MetadataCondition) {
                RestCondition.MetadataCondition metadataCondition = (RestCondition.MetadataCondition) condition;
                adaptedRestCondition.comparedValue = metadataCondition.comparedValue;
                adaptedRestCondition.greaterThan = metadataCondition.greaterThan;
                adaptedRestCondition.lessThan = metadataCondition.lessThan;
                adaptedRestCondition.supplierReference = metadataCondition.supplierReference;
            }

            adaptedRestConditions.add(adaptedRestCondition);
        }
        return adaptedRestConditions;
    }

    /**
     * Each case string must be exactly the one getTypeName returns for that class; the strings mix
     * case, for example "hasViewWorkflow" next to "ishomepage", and they must be copied exactly.
     */
    private RestCondition createConditionInstance(String type) {
        return switch (type) {
            case "permission" -> new RestCondition.PermissionCondition();
            case "user" -> new RestCondition.UserCondition();
            case "exclude" -> new RestCondition.ExcludeCondition();
            case "allowedassignusers" -> new RestCondition.AllowedAssignerUserCondition();
            case "allowedassigngroups" -> new RestCondition.AllowedAssignerGroupCondition();
            case "page" -> new RestCondition.PageCondition();
            case "space" -> new RestCondition.SpaceCondition();
            case "state" -> new RestCondition.StateCondition();
            case "stateindraft" -> new RestCondition.StateInDraftSpaceCondition();
            case "group" -> new RestCondition.GroupCondition();
            case "hasapproval" -> new RestCondition.HasApprovalCondition();
            case "approver" -> new RestCondition.ApproverCondition();
            case "haslabel" -> new RestCondition.HasLabelCondition();
            case "parenthaslabel" -> new RestCondition.ParentHasLabelCondition();
            case "metadata" -> new RestCondition.MetadataCondition();
            case "hasViewWorkflow" -> new RestCondition.HasViewWorkflowPermissionCondition();
            case "stateInitialized" -> new RestCondition.StateInitializedCondition();
            case "usersdefined" -> new RestCondition.IsValueAsUserSetCondition();
            case "title" -> new RestCondition.TitleCondition();
            case "ishomepage" -> new RestCondition.IsHomePageCondition();
            case "isorphan" -> new RestCondition.IsOrphanCondition();
            case "ischildof" -> new RestCondition.IsChildOfCondition();
            case "isAssignment" -> new RestCondition.IsAssignmentCondition();
            case "isminorchange" -> new RestCondition.IsMinorChangeCondition();
            case "hasPendingTasks" -> new RestCondition.HasPendingTasksCondition();
            // Returning null lets unmarshal report the unknown type name in its exception.
            default -> null;
        };
    }

    /**
     * The first instanceof test that matches decides the name, so if one listed class ever extends
     * another, the subclass must be tested before its parent.
     */
    private String getTypeName(RestCondition condition) {
        if (condition instanceof RestCondition.PermissionCondition) return "permission";
        if (condition instanceof RestCondition.UserCondition) return "user";
        if (condition instanceof RestCondition.ExcludeCondition) return "exclude";
        if (condition instanceof RestCondition.AllowedAssignerUserCondition) return "allowedassignusers";
        if (condition instanceof RestCondition.AllowedAssignerGroupCondition) return "allowedassigngroups";
        if (condition instanceof RestCondition.PageCondition) return "page";
        if (condition instanceof RestCondition.SpaceCondition) return "space";
        if (condition instanceof RestCondition.StateCondition) return "state";
        if (condition instanceof RestCondition.StateInDraftSpaceCondition) return "stateindraft";
        if (condition instanceof RestCondition.GroupCondition) return "group";
        if (condition instanceof RestCondition.HasApprovalCondition) return "hasapproval";
        if (condition instanceof RestCondition.ApproverCondition) return "approver";
        if (condition instanceof RestCondition.HasLabelCondition) return "haslabel";
        if (condition instanceof RestCondition.ParentHasLabelCondition) return "parenthaslabel";
        if (condition instanceof RestCondition.MetadataCondition) return "metadata";
        if (condition instanceof RestCondition.HasViewWorkflowPermissionCondition) return "hasViewWorkflow";
        if (condition instanceof RestCondition.StateInitializedCondition) return "stateInitialized";
        if (condition instanceof RestCondition.IsValueAsUserSetCondition) return "usersdefined";
        if (condition instanceof RestCondition.TitleCondition) return "title";
        if (condition instanceof RestCondition.IsHomePageCondition) return "ishomepage";
        if (condition instanceof RestCondition.IsOrphanCondition) return "isorphan";
        if (condition instanceof RestCondition.IsChildOfCondition) return "ischildof";
        if (condition instanceof RestCondition.IsAssignmentCondition) return "isAssignment";
        if (condition instanceof RestCondition.IsMinorChangeCondition) return "isminorchange";
        if (condition instanceof RestCondition.HasPendingTasksCondition) return "hasPendingTasks";

        // Reached only for subclasses not listed above; marshal then writes a record with no type.
        return null;
    }

    /**
     * Holds the union of all subtypes' fields in one flat shape; under JAXB's default access its
     * public fields are bound directly, and fields that do not apply to a record's type stay null.
     */
    public static class AdaptedRestCondition {
        public String type;
        /**
         * Boolean wrappers keep "absent" (null) apart from false, and the adapter copies that null
         * through unchanged.
         */
        public Boolean negate;
        public String value;
        public Boolean current;

        // MetaData attributes
        public String comparedValue;
        public Boolean greaterThan;
        public Boolean lessThan;
        public Boolean supplierReference;

        /**
         * conditionType, minimum and approveType are filled only for "approver" records; minimum
         * is kept as text and is not parsed here.
         */
        public String conditionType;
        public String minimum;
        public RestCondition.ApproverCondition.ApproveType approveType;


    }
}
