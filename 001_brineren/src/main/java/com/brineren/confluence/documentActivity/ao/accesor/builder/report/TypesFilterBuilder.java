/*
 * Builds the action type condition for every report query, since shouldApply always returns true.
 * With requested types it ORs one parenthesized condition per type; without them it excludes
 * closed states and fully approved or rejected approvals. Parameter values are added in the same
 * order as their ? marks.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class TypesFilterBuilder implements FilterBuilder{

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        return getQuery(query, false);
    }

    @Override
    public Query build(InternalDocumentActivityQuery query, boolean aliasRequired) {
        return getQuery(query, aliasRequired);
    }

    private Query getQuery(InternalDocumentActivityQuery queryActivity, boolean aliasRequired){
        InternalDocumentActivityQueryFilter filters = queryActivity.getFilters();

        if (filters == null) {
            return null;
        }

        List<Object> values = new ArrayList<>();

        List<DocumentActivityActionTypesFilter> types = filters.getTypes();

        StringBuilder clause;

        // Each type yields one branch: explicit subtypes restrict to those subtypes, a state type
        // without subtypes excludes the closed subtype, an approval type without subtypes excludes
        // fully approved and fully rejected, and any other type matches on ACTION_TYPE alone.
        if (types != null && !types.isEmpty()) {
            clause = new StringBuilder("( ");

            for (DocumentActivityActionTypesFilter type : types) {
                if (type.getSubtypes() != null && !type.getSubtypes().isEmpty()) {
                    // One ? per subtype, bound after the type, so a type with two subtypes gives
                    // ACTION_TYPE = ? AND ACTION_SUBTYPE IN (?,?) with three parameters.
                    String placeHolder = type.getSubtypes().stream().map(s -> "?").collect(Collectors.joining(","));
                    clause.append("(");
                    clause.append(aliasRequired ? "activity." : "").append("ACTION_TYPE").append(" = ? AND ")
                            .append(aliasRequired ? "activity." : "").append("ACTION_SUBTYPE").append(" IN ").append("(").append(placeHolder)
                            .append(")").append(" )");

                    values.add(type.getType());
                    values.addAll(type.getSubtypes());
                }
                else if (type.getType().equals(ActionType.Type.STATE.getValue())) {
                    clause.append(" ( ");
                    clause.append(aliasRequired ? "activity." : "").append("ACTION_TYPE").append(" = ? AND ")
                            .append(aliasRequired ? "activity." : "").append("ACTION_SUBTYPE").append(" != ? )");

                    values.add(type.getType());
                    values.add(ActionType.Subtype.STATE_CLOSED.getValue());
                }
                else if (type.getType().equals(ActionType.Type.APPROVAL.getValue())) {
                    clause.append(" ( ");
                    clause.append(aliasRequired ? "activity." : "").append("ACTION_TYPE").append(" = ? AND ")
                            .append(aliasRequired ? "activity." : "").append("ACTION_SUBTYPE").append(" NOT IN (?,?) )");

                    values.add(type.getType());
                    values.add(ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue());
                    values.add(ActionType.Subtype.APPROVAL_FULLY_REJECTED.getValue());
                }
                else {
                    clause.append(aliasRequired ? "activity." : "").append("ACTION_TYPE").append(" = ?");
                    values.add(type.getType());
                }

                // OR follows every branch, including the last one, which the trim below removes.
                clause.append(" OR ");
            }

            // Dropping the last three characters removes OR and its trailing space, so (
            // ACTION_TYPE = ? OR becomes ( ACTION_TYPE = ? ) once the outer parenthesis is closed.
            clause = new StringBuilder(clause.substring(0, clause.length() - 3) + ")");
        }
        else {
            // With no types requested, every type is kept but the three final subtypes are
            // excluded, bound in the order closed, fully approved, fully rejected.
            clause = new StringBuilder()
                    .append(aliasRequired ? "activity." : "")
                    .append("ACTION_SUBTYPE")
                    .append(" NOT IN (?,?,?) ");

            values.add(ActionType.Subtype.STATE_CLOSED.getValue());
            values.add(ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue());
            values.add(ActionType.Subtype.APPROVAL_FULLY_REJECTED.getValue());
        }

        return Query.select().where(
                clause.toString(),
                values.toArray()
        );
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        return true;
    }
}
