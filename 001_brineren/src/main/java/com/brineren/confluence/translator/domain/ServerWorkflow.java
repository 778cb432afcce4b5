/*
 * Translates a server workflow, held as a nested map of names to values, into a cloud workflow map
 * plus a report of the keys the cloud side cannot take. toCloud first collects workflow-level
 * unsupported parameters and unknown root elements, then copies name, description, parameters and
 * states. getCloudStates walks each state and its approvals, gathering unknown state and approval
 * keys into synchronized sets that it appends to the same unsupported-parameters set. Before
 * reporting, every collected key set passes through convertKeysToMarkupStyle. Most work runs in
 * parallel streams, so each output element is built in its own fresh map.
 */
package com.brineren.confluence.translator.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

@Builder
public class ServerWorkflow {

    private static final String STATE = "state";
    private static final String APPROVAL = "approval";
    private static final String STATES = "states";
    private static final String UNSUPPORTED_ELEMENTS = "unsupportedElements";
    private static final String UNSUPPORTED_PARAMETERS = "unsupportedParameters";
    private static final String CONTENT_TYPES = "contentTypes";
    private static final String DISPLAY_PROGRESS_TRACKER = "displayProgressTracker";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COLOUR = "colour";
    private static final String FINAL = "final";
    private static final String DUE_DATE = "dueDate";
    private static final String TRANSITIONS = "transitions";
    private static final String APPROVALS = "approvals";
    private static final String SUBMIT = "submit";
    private static final String SELECT = "select";
    private static final String WORKFLOW = "workflow";
    private static final String LABEL = "label";
    private static final String PARAMETERS = "parameters";
    private static final String EDITABLE = "editable";
    private static final String TYPE = "type";
    private static final String LIST = "list";
    private static final String OPTIONS = "options";
    private static final String VALUE = "value";
    private static final String APPROVE_LABEL = "approveLabel";
    private static final String REJECT_LABEL = "rejectLabel";
    private static final String MINIMUM = "minimum";
    private static final String CREDENTIALS = "credentials";
    private static final String ASSIGNABLE = "assignable";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String SELECTED_APPROVER = "selectedApprover";
    private static final String SELECTED_APPROVERS = "selectedApprovers";
    /**
     * Every non-null credentials value is replaced by this fixed value, whatever the server value
     * was.
     */
    private static final String USER_PASSWORD = "user+password";
    private static final String PREASSIGNED_USERS = "preassignedUsers";
    private static final String ITEMS = "items";
    private static final String PREASSIGNED_GROUPS = "preassignedGroups";
    private static final String CONDITIONS = "conditions";
    /**
     * Root keys dropped silently: they are neither copied to the cloud map nor reported.
     */
    private static final Set<String> ROOT_ELEMENTS_TO_BE_IGNORED =
            new HashSet<>(Arrays.asList("active", "blobTriggers", "key"));
    /**
     * Approval keys not reported as unknown; the conditions list is instead reported through the
     * type of each condition in getCloudApprovals.
     */
    private static final Set<String> APPROVAL_PARAMETERS_TO_BE_IGNORED =
            new HashSet<>(Arrays.asList("visibleContentTypes", CONDITIONS));
    /**
     * Root keys reported under the workflow entry of unsupportedParameters;
     * getRootUnsupportedElements filters them out, so none is also reported as an unsupported
     * element.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_PARAMETERS =
            new HashSet<>(Arrays.asList("adminUsers", "invertLabels", "labels", "stickyLabels",
                    "updateStatus", "hasLabel", "label"));
    /**
     * Root keys reported only conditionally: contentTypes when its list does not hold exactly two
     * items, displayProgressTracker when it is absent.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS =
            new HashSet<>(Arrays.asList(CONTENT_TYPES, DISPLAY_PROGRESS_TRACKER));
    /**
     * Root keys that get translated; any root key outside this set and the three sets above
     * becomes an unsupported element.
     */
    private static final Set<String> ROOT_SUPPORTED_ELEMENTS =
            new HashSet<>(Arrays.asList(NAME, DESCRIPTION, STATES, PARAMETERS));
    /**
     * A state key outside this set is reported under the state entry and never copied.
     */
    private static final Set<String> STATE_SUPPORTED_PARAMETERS =
            new HashSet<>(Arrays.asList(NAME, DESCRIPTION, COLOUR, FINAL, DUE_DATE, TRANSITIONS, APPROVALS));
    /**
     * users, selectedApprover and selectedApprovers are not copied under their own names:
     * addPreassignedUsers folds them into preassignedUsers, and addPreassignedGroups folds groups
     * into preassignedGroups.
     */
    private static final Set<String> APPROVAL_SUPPORTED_PARAMETERS =
            new HashSet<>(Arrays.asList(NAME, APPROVE_LABEL, REJECT_LABEL, MINIMUM, CREDENTIALS, "assignable", USERS,
                    GROUPS, SELECTED_APPROVER, SELECTED_APPROVERS, PREASSIGNED_USERS, PREASSIGNED_GROUPS));
    /**
     * Maps a server key to the name it is reported under; a collected key without an entry here,
     * such as label, is reported unchanged.
     */
    private static final Map<String, String> UNSUPPORTED_KEYS_DICTIONARY = new HashMap<String, String>() {
        {
            put("pageFooter", "pagefooter");
            put("instructions", "workflow-instructions");
            put("readAck", "read-ack");
            put("triggers", "trigger");
            put("changeDueDate", "changeduedate");
            put("hideFromPath", "hidefrompath");
            put(CONTENT_TYPES, "content");
            put("hideSelection", "hideselection");
            put(DISPLAY_PROGRESS_TRACKER, "progresstracker");
            put("versionsCompleted", "versionscompleted");
            put("pageHeader", "pageheader");
            put("hasLabel","haslabel");
            put("tasks","task");
            // labels maps to label, the name label itself keeps, so a set holding both ends with a
            // single label.
            put("labels",LABEL);
            put("invertLabels","invertlabel");
            put("adminUsers","adminusers");
            put("stickyLabels","stickylabels");
            put("updateStatus","updatestatus");
            put("rememberAssignees","rememberassignees");
            put("allowedAssignGroups","allowedassigngroups");
            put("allowedAssignUsers","allowedassignusers");
        }
    };
    /**
     * Must not be null, since toCloud reads it at once. Each state's transitions map inside it is
     * edited in place, so the caller's map shows submit renamed.
     */
    private final Map<String, Object> workflow;

    public CloudTranslation toCloud() {
        // Must run before getCloudStates, which appends state and approval entries to this set.
        // Example: {name: W, states: [], pageHeader: x} gives unsupportedParameters {{workflow:
        // [progresstracker]}} and unsupportedElements [pageheader].
        Set<Object> unsupportedParameters = getUnsupportedParameters();
        Set<Object> rootUnsupportedElements = getRootUnsupportedElements();

        // name is always put, null when missing; description and parameters only when present;
        // states always, as an empty list when absent.
        Map<String, Object> cloudWorkflow = new HashMap<>();
        addName(workflow, cloudWorkflow);
        addDescription(workflow, cloudWorkflow);
        Collection<?> parameters = (Collection<?>) workflow.get(PARAMETERS);
        if (null != parameters) {
            cloudWorkflow.put(PARAMETERS, getCloudParameters(parameters));
        }
        cloudWorkflow.put(STATES, getCloudStates(unsupportedParameters));
        // messages starts as an empty map, so an entry is added only for a non-empty report.
        CloudTranslation cloudTranslation = CloudTranslation.builder().workflow(cloudWorkflow).messages(new HashMap<>()).build();
        if (!rootUnsupportedElements.isEmpty()) {
            // Root element names are renamed here, not in getRootUnsupportedElements.
            convertKeysToMarkupStyle(rootUnsupportedElements);
            cloudTranslation.addErrors(UNSUPPORTED_ELEMENTS, rootUnsupportedElements);
        }
        if (!unsupportedParameters.isEmpty()) {
            cloudTranslation.addErrors(UNSUPPORTED_PARAMETERS, unsupportedParameters);
        }
        return cloudTranslation;
    }

    /**
     * Editable is always true, label repeats the name, and type list becomes options while other
     * types pass through. Example: {name: p, type: list, options: a,b} gives {name: p, label: p,
     * editable: true, type: options, options: a,b}. Each element must be a map, with type, value
     * and options as strings; collecting to a list keeps a List source's order.
     */
    private List<Map<String, Object>> getCloudParameters(Collection<?> parameters) {
        return parameters.parallelStream().map(e -> (Map<String, Object>) e).map(parameter -> {
            Map<String, Object> cloudParameter = new HashMap<>();
            addName(parameter, cloudParameter);
            addDescription(parameter, cloudParameter);
            cloudParameter.put(EDITABLE, true);
            String type = (String) parameter.get(TYPE);
            if (null != type) {
                cloudParameter.put(TYPE, LIST.equals(type) ? OPTIONS : type);
            }
            cloudParameter.put(LABEL, parameter.get(NAME));
            String value = (String) parameter.get(VALUE);
            if (null != value) {
                cloudParameter.put(VALUE, value);
            }
            String options = (String) parameter.get(OPTIONS);
            if (null != options) {
                cloudParameter.put(OPTIONS, options);
            }
            return cloudParameter;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the translated states and, as a side effect, appends {state: keys} and {approval:
     * keys} to unsupportedParameters when those sets are non-empty. Renaming runs only after
     * collect, once all parallel work has finished.
     */
    private List<Map<String, Object>> getCloudStates(Set<Object> unsupportedParameters) {
        // Filled from parallel streams, so these sets must be thread safe
        Set<Object> statesUnsupportedParameters = Collections.synchronizedSet(new HashSet<>());
        Set<Object> approvalsUnsupportedParameters = Collections.synchronizedSet(new HashSet<>());
        Collection<?> states = (Collection<?>) workflow.get(STATES);
        // Without a states key, no state or approval entry is reported either.
        if (states == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> cloudStates = states.parallelStream()
                .map(e -> (Map<String, Object>) e)
                .map(state -> {
                    // Only key names are checked; a supported key is not reported whatever its
                    // value.
                    statesUnsupportedParameters.addAll(state.keySet().parallelStream()
                            .filter(e -> !STATE_SUPPORTED_PARAMETERS.contains(e))
                            .collect(Collectors.toSet()));
                    Map<String, Object> cloudState = new HashMap<>();
                    addName(state, cloudState);
                    addDescription(state, cloudState);
                    // colour is always copied, even as null, unlike the optional keys that follow.
                    cloudState.put(COLOUR, state.get(COLOUR));
                    Boolean isFinal = (Boolean) state.get(FINAL);
                    if (null != isFinal) {
                        cloudState.put(FINAL, isFinal);
                    }
                    String dueDate = (String) state.get(DUE_DATE);
                    if (null != dueDate) {
                        cloudState.put(DUE_DATE, dueDate);
                    }
                    Object transitions = state.get(TRANSITIONS);
                    if (null != transitions) {
                        // This is the input's own map, so the rename changes the caller's workflow
                        // too. Example: {submit: Review} becomes {select: Review}; other keys
                        // stay.
                        Map<String, String> cloudTransitions = (Map<String, String>) transitions;
                        if (cloudTransitions.containsKey(SUBMIT)) {
                            // The value is copied before submit is removed; removing first would
                            // lose it.
                            cloudTransitions.put(SELECT, cloudTransitions.get(SUBMIT));
                            cloudTransitions.remove(SUBMIT);
                            cloudState.put(TRANSITIONS, cloudTransitions);
                        } else {
                            cloudState.put(TRANSITIONS, transitions);
                        }
                    }
                    Object approvals = state.get(APPROVALS);
                    if (null != approvals) {
                        // All states share one approvals set, so a key is reported once however
                        // many approvals carry it.
                        List<Map<String, Object>> cloudApprovals = getCloudApprovals(approvalsUnsupportedParameters, (Collection<?>) approvals);
                        cloudState.put(APPROVALS, cloudApprovals);
                    }
                    return cloudState;
                }).collect(Collectors.toList());
        if (!statesUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(statesUnsupportedParameters);
            // Each entry is a one-key map naming its level, e.g. {state: [x]} for an unknown state
            // key x.
            unsupportedParameters.add(Collections.singletonMap(STATE, statesUnsupportedParameters));
        }
        if (!approvalsUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(approvalsUnsupportedParameters);
            unsupportedParameters.add(Collections.singletonMap(APPROVAL, approvalsUnsupportedParameters));
        }
        return cloudStates;
    }

    /**
     * Builds one cloud approval per server approval map and records unknown keys into the caller's
     * shared set. It is static and works only on its arguments.
     */
    private static List<Map<String, Object>> getCloudApprovals(Set<Object> approvalsUnsupportedParameters, Collection<?> approvals) {
        return approvals.parallelStream().map(e -> (Map<String, Object>) e).map(approval -> {
            Map<String, Object> cloudApproval = new HashMap<>();
            approvalsUnsupportedParameters.addAll(approval.entrySet().parallelStream()
                    .filter(entry -> !APPROVAL_SUPPORTED_PARAMETERS.contains(entry.getKey()))
                    .filter(entry -> !APPROVAL_PARAMETERS_TO_BE_IGNORED.contains(entry.getKey()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet()));
            addName(approval, cloudApproval);
            // The value must be a list of maps. Each condition's type is reported: [{type:
            // hasLabel}] adds hasLabel, which later becomes haslabel.
            List<Object> conditions = (List<Object>) approval.get(CONDITIONS);
            if (null != conditions) {
                approvalsUnsupportedParameters.addAll(conditions.parallelStream()
                        .map(e -> (Map<?, ?>) e)
                        .map(e -> e.get(TYPE))
                        .collect(Collectors.toSet()));
            }
            String approveLabel = (String) approval.get(APPROVE_LABEL);
            if (null != approveLabel) {
                cloudApproval.put(APPROVE_LABEL, approveLabel);
            }
            String rejectLabel = (String) approval.get(REJECT_LABEL);
            if (null != rejectLabel) {
                cloudApproval.put(REJECT_LABEL, rejectLabel);
            }
            String minimum = (String) approval.get(MINIMUM);
            // A minimum of "1" is dropped, while any other string, e.g. "2", is kept; the value
            // must be a String.
            if (null != minimum && !"1".equals(minimum)) {
                cloudApproval.put(MINIMUM, minimum);
            }
            String credentials = (String) approval.get(CREDENTIALS);
            if (null != credentials) {
                cloudApproval.put(CREDENTIALS, USER_PASSWORD);
            }
            Boolean assignable = (Boolean) approval.get(ASSIGNABLE);
            // Only true is kept; false and a missing value both leave the key out.
            if (null != assignable && assignable) {
                cloudApproval.put(ASSIGNABLE, true);
            }
            addPreassignedUsers(approval, cloudApproval);
            addPreassignedGroups(approval, cloudApproval);
            return cloudApproval;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the root keys left after removing supported, ignored and workflow-parameter keys;
     * renaming happens in toCloud. Example: {name, states, active, pageHeader, labels} gives
     * {pageHeader}.
     */
    private Set<Object> getRootUnsupportedElements() {
        return workflow.keySet().parallelStream().filter(e -> !ROOT_SUPPORTED_ELEMENTS.contains(e))
                .filter(e -> !ROOT_ELEMENTS_TO_BE_IGNORED.contains(e))
                .filter(e -> !WORKFLOW_UNSUPPORTED_PARAMETERS.contains(e))
                .filter(e -> !WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS.contains(e))
                .collect(Collectors.toSet());
    }

    /**
     * Returns a set that is empty or holds the single {workflow: keys} map, which getCloudStates
     * may later add to. The keys are the always-unsupported ones, contentTypes when its size is
     * not two, and displayProgressTracker when missing.
     */
    private Set<Object> getUnsupportedParameters() {
        Set<Object> unsupportedParametersKeys = workflow.entrySet().parallelStream()
                .filter(ServerWorkflow::isUnsupportedParameter)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // It is absence that gets reported, so a workflow without displayProgressTracker always
        // yields a workflow entry.
        if (!workflow.containsKey(DISPLAY_PROGRESS_TRACKER)) {
            unsupportedParametersKeys.add(DISPLAY_PROGRESS_TRACKER);
        }
        Set<Object> unsupportedParameters = new HashSet<>();
        if (!unsupportedParametersKeys.isEmpty()) {
            convertKeysToMarkupStyle(unsupportedParametersKeys);
            unsupportedParameters.add(Collections.singletonMap(WORKFLOW, unsupportedParametersKeys));
        }
        return unsupportedParameters;
    }

    private static boolean isUnsupportedParameter(Map.Entry<String, Object> entry) {
        // The contentTypes value must be a List: [a, b] passes, while [a] or [a, b, c] is
        // reported.
        return (CONTENT_TYPES.equals(entry.getKey()) && ((List<?>) entry.getValue()).size() != 2)
                || WORKFLOW_UNSUPPORTED_PARAMETERS.contains(entry.getKey());
    }

    // Replaces known server keys with their markup-style names
    private static void convertKeysToMarkupStyle(Set<Object> unsupported) {
        // Edits the given set in place, so callers pass their own mutable set; keys not in the
        // dictionary stay. Example: {pageHeader, foo} becomes {pageheader, foo}.
        UNSUPPORTED_KEYS_DICTIONARY.keySet().stream().forEach(key -> {
            if (unsupported.contains(key)) {
                unsupported.remove(key);
                unsupported.add(UNSUPPORTED_KEYS_DICTIONARY.get(key));
            }
        });
    }

    /**
     * Always writes name, so a missing source name shows up as a null value rather than an absent
     * key.
     */
    private static void addName(Map<String, Object> source, Map<String, Object> target) {
        target.put(NAME, source.get(NAME));
    }

    private static void addDescription(Map<String, Object> source, Map<String, Object> target) {
        String description = (String) source.get(DESCRIPTION);
        if (null != description) {
            target.put(DESCRIPTION, description);
        }
    }

    /**
     * Merges four user sources into one preassignedUsers {items: set}; each source present must
     * carry an items list. Trimming before the set collapses duplicates, so [" u1"] and ["u1 "]
     * give {u1}. Nothing is written when every source is absent or empty.
     */
    private static void addPreassignedUsers(Map<String, Object> source, Map<String, Object> target) {
        Map<String, Set<String>> preassignedUsersMap = new HashMap<>();
        Set<String> usersSet = new HashSet<>();
        Map<String, List<String>> preassignedUsers = (Map<String, List<String>>) source.get(PREASSIGNED_USERS);
        if (null != preassignedUsers) {
            usersSet.addAll(preassignedUsers.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        Map<String, List<String>> users = (Map<String, List<String>>) source.get(USERS);
        if (null != users) {
            usersSet.addAll(users.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        Map<String, List<String>> selectedApprover = (Map<String, List<String>>) source.get(SELECTED_APPROVER);
        if (null != selectedApprover) {
            usersSet.addAll(selectedApprover.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        Map<String, List<String>> selectedApprovers = (Map<String, List<String>>) source.get(SELECTED_APPROVERS);
        if (null != selectedApprovers) {
            usersSet.addAll(selectedApprovers.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        if (!usersSet.isEmpty()) {
            preassignedUsersMap.put(ITEMS, usersSet);
            target.put(PREASSIGNED_USERS, preassignedUsersMap);
        }
    }

    /**
     * Works like addPreassignedUsers, but merges groups from preassignedGroups and groups.
     */
    private static void addPreassignedGroups(Map<String, Object> source, Map<String, Object> target) {
        Map<String, Set<String>> preassignedGroupsMap = new HashMap<>();
        Set<String> groupsSet = new HashSet<>();
        Map<String, List<String>> preassignedGroups = (Map<String, List<String>>) source.get(PREASSIGNED_GROUPS);
        if (null != preassignedGroups) {
            groupsSet.addAll(preassignedGroups.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        Map<String, List<String>> groups = (Map<String, List<String>>) source.get(GROUPS);
        if (null != groups) {
            groupsSet.addAll(groups.get(ITEMS).stream().map(String::trim).collect(Collectors.toList()));
        }
        if (!groupsSet.isEmpty()) {
            preassignedGroupsMap.put(ITEMS, groupsSet);
            target.put(PREASSIGNED_GROUPS, preassignedGroupsMap);
        }
    }
}
