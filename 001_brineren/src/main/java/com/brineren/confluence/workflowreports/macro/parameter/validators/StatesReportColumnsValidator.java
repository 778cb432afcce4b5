/*
 * Limits the states report's columns-to-show parameter to the shared column names plus the
 * state-specific names below. It passes the combined list to the generic columns validator, which
 * splits the value, trims each name and reports unknown ones.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StatesReportColumnsValidator extends ColumnsParameterValidator {

    /**
     * Each of these names is accepted only if it is also put in the specific list below. Declaring
     * a constant alone does not make its column valid.
     */
    public static final String APPROVALS_COLUMN = "approvals";
    public static final String LAST_FINAL_VERSION_COLUMN = "last final version";
    public static final String STATE_CHANGED_DATE_COLUMN = "changed";
    public static final String STATE_CHANGED_BY_COLUMN = "changed by";
    public static final String LAST_FINAL_VERSION_APPROVERS_COLUMN = "last final version approvers";
    /**
     * Aliases such as "approved version" for "last final version" are separate entries, so both
     * spellings pass validation.
     */
    public static final String LAST_FINAL_VERSION_COLUMN_ALIAS = "approved version";
    public static final String LAST_FINAL_VERSION_APPROVERS_COLUMN_ALIAS = "approved version approvers";
    public static final String LAST_FINAL_VERSION_DATE_COLUMN = "last final version date";
    public static final String LAST_FINAL_VERSION_DATE_COLUMN_ALIAS = "approved version date";
    /**
     * "duedate" and "due date" are both listed, so either form is accepted. A form not listed,
     * such as "due-date", is rejected.
     */
    public static final String DUEDATE_COLUMN = "duedate";
    public static final String DUEDATE_COLUMN_ALIAS = "due date";
    public static final String READ_ACK_STATUS_COLUMN = "readackstatus";
    public static final String READ_ACK_STATUS_COLUMN_ALIAS = "readack status";
    public static final String UPDATED_BY_COLUMN = "updated by";
    public static final String UPDATED_DATE_COLUMN = "updated";
    public static final String CREATED_BY_COLUMN = "created by";
    public static final String CREATED_DATE_COLUMN = "created";
    public static final String WORKFLOW_COLUMN = "workflow";
    public static final String SPACE_COLUMN = "space";

    /**
     * All nineteen constants declared above appear here, including five aliases beside their
     * primary names.
     */
    private static final List<String> statesEspecificColumns = Arrays.asList(
            APPROVALS_COLUMN,
            LAST_FINAL_VERSION_COLUMN,
            STATE_CHANGED_DATE_COLUMN,
            STATE_CHANGED_BY_COLUMN,
            LAST_FINAL_VERSION_APPROVERS_COLUMN,
            LAST_FINAL_VERSION_COLUMN_ALIAS,
            LAST_FINAL_VERSION_APPROVERS_COLUMN_ALIAS,
            LAST_FINAL_VERSION_DATE_COLUMN,
            LAST_FINAL_VERSION_DATE_COLUMN_ALIAS, DUEDATE_COLUMN, DUEDATE_COLUMN_ALIAS,
            READ_ACK_STATUS_COLUMN, READ_ACK_STATUS_COLUMN_ALIAS,
            UPDATED_BY_COLUMN, UPDATED_DATE_COLUMN,
            CREATED_BY_COLUMN, CREATED_DATE_COLUMN, WORKFLOW_COLUMN, SPACE_COLUMN
    );

    /**
     * The four common names come first, for twenty-three accepted entries. The superclass is
     * initialized before this static field, so its common list is already set.
     */
    protected static final List<String> validColumns = Stream.concat(commonValidColumns.stream(), statesEspecificColumns.stream())
            .collect(Collectors.toList());

    /**
     * Every instance shares this one static list, so two states validators accept exactly the same
     * names.
     */
    public StatesReportColumnsValidator(String appPluginKey) {
        super(appPluginKey, validColumns);
    }


}
