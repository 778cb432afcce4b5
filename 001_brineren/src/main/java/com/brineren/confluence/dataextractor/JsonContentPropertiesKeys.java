/*
 * Names the JSON content property keys that the data extractor writes and deletes, together with
 * four group keys that select which set of properties an update touches. The group keys are used
 * only to choose an update method; the other constants are property names stored on content.
 * getAllJsonCPs gathers every stored key for clearing, and getGroupsOfJsonCPs sets the order in
 * which groups are updated.
 */
package com.brineren.confluence.dataextractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JsonContentPropertiesKeys {

    /**
     * Group keys are compared in the update switch and are never stored as property names.
     */
    public static final String WORKFLOWS_GROUP_PROPERTIES_KEY = "workflows";
    public static final String TASKS_GROUP_PROPERTIES_KEY = "tasks";
    public static final String READACK_GROUP_PROPERTIES_KEY = "readacks";

    public static final String PARAMETERS_GROUP_PROPERTIES_KEY = "parameters";

    /**
     * The CQL expansion "metadata.properties.comalaworkflows" repeats this string, so renaming it
     * means updating that expansion too.
     */
    public static final String WORKFLOWS_CONTENT_PROPERTY_KEY = "comalaworkflows";
    public static final String WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsapprovals";

    public static final String WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowspendingapprovers";
    public static final String WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowsfinishedapprovers";
    public static final String WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY = "comalaworkflowslastfinalversionapprovers";

    public static final String WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowspendingapprovals";
    public static final String WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsapprovedapprovals";
    public static final String WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY = "comalaworkflowsrejectedapprovals";

    public static final String WORKFLOWS_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworflowscurrentmodelversion";
    /**
     * The pending-pages CQL query in DefaultDataExtractorManager contains this string as a
     * literal, so both must change together.
     */
    public static final String GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowsglobalmodelversion";


    public static final String READACK_CONTENT_PROPERTY_KEY = "readack";

    public static final String TASKS_CONTENT_PROPERTY_KEY = "comalaworkflowstasks";
    public static final String TASKS_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowstaskscurrentmodelversion";

    public static final String WORKFLOW_PARAMETER_CONTENT_PROPERTY_KEY = "comalaworkflowparameters";
    public static final String WORKFLOW_PARAMETER_CURRENT_PROPERTY_MODEL_VERSION_KEY = "comalaworkflowsworkflowparameterscurrentmodelversion";


    /**
     * The order here is the update order, and it matters because updating stops at the first
     * failing group. Protected, so only classes in this package can call it.
     */
    protected static List<String> getGroupsOfJsonCPs() {
        return Arrays.asList(
                WORKFLOWS_GROUP_PROPERTIES_KEY,
                READACK_GROUP_PROPERTIES_KEY,
                TASKS_GROUP_PROPERTIES_KEY,
                PARAMETERS_GROUP_PROPERTIES_KEY);
    }

    /**
     * Builds a new list on each call: 1 global key plus 9 workflow, 1 read-ack, 2 task and 2
     * parameter keys, 15 in all, with the global key first.
     */
    public static List<String> getAllJsonCPs() {
        List<String> results = new ArrayList<>();

        results.add(GLOBAL_CURRENT_PROPERTY_MODEL_VERSION_KEY);
        results.addAll(getWorkflowsJsonCPs());
        results.addAll(getReadAckJsonCPs());
        results.addAll(getTaskJsonCPs());
        results.addAll(getWorkflowParametersCPs());

        return results;
    }

    /**
     * These nine keys match the nine writes made by updateWorkflowsContentProperties in
     * DefaultDataExtractorManager.
     */
    private static List<String> getWorkflowsJsonCPs() {
        return Arrays.asList(
                WORKFLOWS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY,
                WORKFLOWS_CURRENT_PROPERTY_MODEL_VERSION_KEY);
    }

    private static List<String> getReadAckJsonCPs() {
        return Collections.singletonList(READACK_CONTENT_PROPERTY_KEY);
    }

    /**
     * The tasks group update also rewrites WORKFLOWS_CONTENT_PROPERTY_KEY, but that key is listed
     * under the workflow keys, not here.
     */
    private static List<String> getTaskJsonCPs() {
        return Arrays.asList(
                TASKS_CONTENT_PROPERTY_KEY,
                TASKS_CURRENT_PROPERTY_MODEL_VERSION_KEY);
    }

    /**
     * The parameter property and its model version, the same two keys that
     * updateWorkflowParametersContentProperties writes.
     */
    private static List<String> getWorkflowParametersCPs() {
        return Arrays.asList(
                WORKFLOW_PARAMETER_CONTENT_PROPERTY_KEY,
                WORKFLOW_PARAMETER_CURRENT_PROPERTY_MODEL_VERSION_KEY);
    }

}
