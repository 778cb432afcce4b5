/*
 * Limits the approvals report's columns-to-show parameter to the shared column names plus four
 * approval-specific names, and hands the combined list to the generic columns validator.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApprovalsReportColumnsValidator extends ColumnsParameterValidator {

    public static final String APPROVAL_COLUMN = "approval";
    public static final String APPROVERS_COLUMN = "approvers";
    public static final String PENDING_APPROVERS_COLUMN = "pending approvers";
    public static final String LAST_PAGE_UPDATE_COLUMN = "last page update";

    private static final List<String> approvalsEspecificColumns = Arrays.asList(
            APPROVAL_COLUMN,
            APPROVERS_COLUMN,
            PENDING_APPROVERS_COLUMN,
            LAST_PAGE_UPDATE_COLUMN
    );

    /**
     * The common names come first, then the four approval names, for eight accepted entries. The
     * superclass list is already set here because a superclass is initialized before its
     * subclass's static fields.
     */
    protected static final List<String> validColumns = Stream.concat(commonValidColumns.stream(), approvalsEspecificColumns.stream())
            .collect(Collectors.toList());

    public ApprovalsReportColumnsValidator(String appPluginKey) {
        super(appPluginKey, validColumns);
    }


}
