/*
 * Converts workflows between the plugin's model objects and the REST objects that are serialised
 * as JSON, with one shared WorkflowMapper doing both directions. Going out, toRest walks the
 * workflow, its parameters, states, approvals, tasks, triggers and read confirmations, and turns
 * each into a REST object. Flags that are off and lists that are empty are left as null. Coming
 * in, fromRest builds a tree of SerializableMacro objects from the REST objects, renders it to one
 * string and hands that to the WorkflowParser taken from the plugin container. Condition problems
 * and parse failures are raised to the caller as MapperException.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.readack.macro.ReadAckMacro;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StateSubmission;
import com.brineren.confluence.tasks.event.TaskEvent;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.model.WorkflowParameterDefinition;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.restv2.model.RestApproval;
import com.brineren.confluence.workflow.restv2.model.RestCondition;
import com.brineren.confluence.workflow.restv2.model.RestConditionAdapter;
import com.brineren.confluence.workflow.restv2.model.RestInstructions;
import com.brineren.confluence.workflow.restv2.model.RestItemList;
import com.brineren.confluence.workflow.restv2.model.RestReadAck;
import com.brineren.confluence.workflow.restv2.model.RestState;
import com.brineren.confluence.workflow.restv2.model.RestTask;
import com.brineren.confluence.workflow.restv2.model.RestTransitions;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * The mappers between the workflow model and its REST form.
 */
public final class Mappers {

    /**
     * WorkflowMapper has no instance fields, only the static adapter, so this one public instance
     * serves every caller.
     */
    public static final WorkflowMapper workflowMapper = new WorkflowMapper();

    /**
     * Mappers holds only static members and is never instantiated.
     */
    private Mappers() {
    }

    /**
     * Maps a workflow to its REST form element by element. The way back goes through markup: the REST form is
     * written as the workflow macro with its element macros, and the workflow parser reads that, so a workflow
     * from JSON gets the same checks and defaults as one written in markup. Timers declared in a state have no
     * REST form and are left out.
     */
    public static class WorkflowMapper {

        /**
         * Used in both directions: unmarshal turns the type, negate and value triples into REST
         * conditions in toRestConditions, and marshal turns them back in addConditions. Being
         * static, it is shared by every WorkflowMapper.
         */
        private static final RestConditionAdapter CONDITION_ADAPTER = new RestConditionAdapter();

        /**
         * @return the REST form of the workflow, or null for no workflow
         */
        public RestWorkflow toRest(Workflow workflow) throws MapperException {
            // No workflow maps to null here, whereas fromRest throws when it gets no REST form.
            if (workflow == null) {
                return null;
            }
            RestWorkflow restWorkflow = new RestWorkflow();
            // The REST id is the workflow's key.
            restWorkflow.id = workflow.getKey();
            restWorkflow.active = workflow.isActive();
            restWorkflow.name = workflow.getName();
            restWorkflow.description = workflow.getDescription();
            // The LinkedHashMap keeps the properties in the order getProperties gives them. Name
            // and description already have their own REST fields and are skipped here. toMacro
            // skips them as well, so a property can never add a second name or description
            // parameter.
            Map<String, String> properties = new LinkedHashMap<>();
            for (Map.Entry<String, String> property : workflow.getProperties().entrySet()) {
                if (!isNameOrDescription(property.getKey())) {
                    properties.put(property.getKey(), property.getValue());
                }
            }
            // An empty map becomes null, in the same way mapList turns an empty list into null.
            restWorkflow.properties = properties.isEmpty() ? null : properties;

            Instructions instructions = workflow.getCreateInstructions();
            if (instructions != null) {
                restWorkflow.instructions = new RestInstructions(instructions.getTitle(), instructions.getBody(), instructions.getStyle());
            }
            // mapList gives null for a null or empty source list, so a workflow without
            // parameters, states or triggers has null fields rather than empty arrays.
            restWorkflow.parameters = mapList(workflow.getWorkflowParameters(), this::toRestParameter);
            restWorkflow.states = mapList(workflow.getStatesContainer().getStates(), this::toRestState);
            restWorkflow.triggers = mapList(workflow.getTriggers(), this::toRestTrigger);

            // only a read confirmation of its own: the final state's one is mapped with that state
            ReadAck readAck = workflow.getReadAck();
            // The getReadAck comparison is by identity. The workflow's confirmation is skipped
            // only when it is the very object the final state holds; an equal but separate object
            // is still mapped. If there is no final state, any read confirmation present is
            // mapped.
            State finalState = workflow.getStatesContainer().getFinalState();
            if (readAck != null && (finalState == null || readAck != finalState.getReadAck())) {
                restWorkflow.readAck = toRestReadAck(readAck);
            }
            return restWorkflow;
        }

        /**
         * @return the workflow the REST form describes; its error message tells what is wrong with it
         */
        public Workflow fromRest(RestWorkflow restWorkflow) throws MapperException {
            // Unlike toRest, a missing input is an error, because a workflow has to be returned.
            if (restWorkflow == null) {
                throw new MapperException("No workflow given");
            }
            // The whole REST tree is turned into markup before parsing. A condition of unknown
            // kind therefore fails in addConditions before the parser is called.
            String markup = toMacro(restWorkflow).toString();
            try {
                // The parser is looked up in the plugin container on each call. A
                // WorkflowException is wrapped with the workflow's name and message, and the
                // original is kept as the cause.
                return PluginContainerManager.getComponent(WorkflowParser.class).parseWorkflow(markup);
            } catch (WorkflowException e) {
                throw new MapperException("The workflow " + restWorkflow.name + " cannot be read: " + e.getMessage(), e);
            }
        }

        // ------------------------------------------------------------------------------ model to REST

        private RestWorkflow.RestParameter toRestParameter(WorkflowParameter parameter) {
            RestWorkflow.RestParameter restParameter = new RestWorkflow.RestParameter();
            restParameter.name = parameter.getName();
            // The type is stored by its name; a parameter without a type keeps a null type.
            restParameter.type = parameter.getType() == null ? null : parameter.getType().getName();
            restParameter.value = parameter.getValue();
            // The options are copied into a new list, and an empty list becomes null.
            restParameter.options = parameter.getOptions() == null || parameter.getOptions().isEmpty() ? null : new ArrayList<>(parameter.getOptions());
            restParameter.description = parameter.getDescription();
            // edit is set only for page-editable parameters; otherwise it is null.
            restParameter.edit = flag(parameter.isPageEditable());
            return restParameter;
        }

        private RestState toRestState(State state) {
            RestState restState = new RestState();
            restState.name = state.getName();
            restState.description = state.getDescription();
            restState.colour = state.getColour();
            restState.dueDate = state.getDueDate();
            restState.finalState = flag(state.isFinalState());
            restState.assignable = flag(state.isAssignable());
            restState.taskable = flag(state.isTaskable());
            restState.changeDueDate = flag(state.isChangeDueDate());
            restState.hideFromPath = flag(state.isHideFromPath());
            restState.hideSelection = flag(state.isHideSelection());
            restState.versionsCompleted = flag(state.isVersionsCompleted());
            // The comma-separated string is turned into a list by MiscUtils.splitAndTrim.
            // toMacro(RestState) joins it back with commas.
            restState.requiredParams = state.getRequiredParams() == null ? null : Arrays.asList(MiscUtils.splitAndTrim(state.getRequiredParams()));

            // A transitions object is always attached here, even when all of its fields are null.
            // JSON input may still leave it out, which toMacro(RestState) checks.
            RestTransitions transitions = new RestTransitions();
            transitions.approved = state.getApprovedStateName();
            transitions.rejected = state.getRejectedStateName();
            transitions.updated = state.getUpdatedStateName();
            transitions.expired = state.getExpiredStateName();
            transitions.completed = state.getCompletedStateName();
            transitions.end = flag(state.isEndState());
            // as in the state's markup: the submission and the explicit selection, without conditions
            for (StateSelection selection : state.getStateSelections()) {
                // Selections with conditions have no place in RestTransitions and are skipped.
                // Unconditioned selections that are neither submissions nor explicit are ignored
                // as well.
                if (!selection.getConditions().isEmpty()) {
                    continue;
                }
                // The submission test comes first, so a StateSubmission is never taken as select.
                // If several selections qualify, each overwrites the field, and the last one wins.
                if (selection instanceof StateSubmission) {
                    // submit stays one string from getAllowedStateNamesAsString, while select
                    // becomes a copied list of names.
                    transitions.submit = selection.getAllowedStateNamesAsString();
                } else if (selection.isExplicit()) {
                    transitions.select = new ArrayList<>(selection.getAllowedStateNames());
                }
            }
            restState.transitions = transitions;

            restState.approvals = mapList(state.getApprovals(), this::toRestApproval);
            restState.tasks = mapList(state.getTasks(), this::toRestTask);
            restState.readAck = state.getReadAck() == null ? null : toRestReadAck(state.getReadAck());
            return restState;
        }

        private RestApproval toRestApproval(Approval approval) {
            RestApproval restApproval = new RestApproval();
            restApproval.name = approval.getName();
            // Only a minimum above 1 is written. For example, 3 becomes "3", and 1 or 0 becomes
            // null, so no minimum parameter is written on the way back.
            restApproval.minimum = approval.getMinimum() > 1 ? String.valueOf(approval.getMinimum()) : null;
            restApproval.assignable = flag(approval.isAssignable());
            restApproval.rememberAssignees = flag(approval.isRememberAssignees());
            restApproval.approveLabel = approval.getApproveLabel();
            restApproval.rejectLabel = approval.getRejectLabel();
            restApproval.credentials = approval.getCredentials();
            // The preassigned users and groups are comma-separated strings; toItemList turns a
            // blank one into null.
            restApproval.preassignedUsers = toItemList(approval.getPreassignedUsers());
            restApproval.preassignedGroups = toItemList(approval.getPreassignedGroups());
            List<Condition> otherConditions = new ArrayList<>();
            for (Condition condition : approval.getConditions()) {
                // Conditions that do not apply to the product are dropped entirely, so they also
                // go missing on the way back.
                if (!condition.isApplicableToProduct()) {
                    continue;
                }
                // Four condition kinds become dedicated fields that keep their negate flag, and
                // every other kind goes through toRestConditions. If two conditions share one of
                // these kinds, the later one overwrites the earlier.
                switch (condition.getType()) {
                    case UserCondition.TYPE:
                        restApproval.users = toNegated(condition);
                        break;
                    case GroupCondition.TYPE:
                        restApproval.groups = toNegated(condition);
                        break;
                    case UserCondition.ALLOWED_ASSIGN_TYPE:
                        restApproval.allowedAssignUsers = toNegated(condition);
                        break;
                    case GroupCondition.ALLOWED_ASSIGN_TYPE:
                        restApproval.allowedAssignGroups = toNegated(condition);
                        break;
                    default:
                        otherConditions.add(condition);
                }
            }
            restApproval.conditions = toRestConditions(otherConditions);
            return restApproval;
        }

        private RestTask toRestTask(Task task) {
            RestTask restTask = new RestTask();
            restTask.name = task.getName();
            // The DEFAULT task type is left null, as is a missing type. toMacro(RestState) writes
            // the type parameter exactly as given.
            restTask.type = task.getType() == null || task.getType() == TaskType.DEFAULT ? null : task.getType().getName();
            restTask.assignee = task.getAssignee();
            restTask.note = task.getNote();
            restTask.dueDate = task.getDueDate();
            return restTask;
        }

        private RestReadAck toRestReadAck(ReadAck readAck) {
            RestReadAck restReadAck = new RestReadAck();
            for (Condition condition : readAck.getConditions()) {
                // Only user and group conditions have a REST form for read confirmations, and
                // other kinds are dropped. A repeated kind overwrites the earlier value.
                if (UserCondition.TYPE.equals(condition.getType())) {
                    restReadAck.users = toItemList(condition.getValue());
                } else if (GroupCondition.TYPE.equals(condition.getType())) {
                    restReadAck.groups = toItemList(condition.getValue());
                }
            }
            restReadAck.dueDate = readAck.getDueDate();
            // These two options are copied as they are, not through flag(), so false stays false.
            // toMacro(RestReadAck) writes them only when they are false, so a null here would lose
            // the setting.
            restReadAck.changeDueDate = readAck.isChangeDueDate();
            restReadAck.approverRequestOption = readAck.getApproverRequestOption();
            return restReadAck;
        }

        private RestWorkflow.RestTrigger toRestTrigger(Trigger trigger) {
            RestWorkflow.RestTrigger restTrigger = new RestWorkflow.RestTrigger();
            restTrigger.event = trigger.getEventName();
            // a task event names its task and state in the event it listens to
            if (trigger.getEvent() instanceof TaskEvent) {
                TaskEvent taskEvent = (TaskEvent) trigger.getEvent();
                restTrigger.task = taskEvent.getTask() == null ? null : taskEvent.getTask().getName();
                restTrigger.state = taskEvent.getState() == null ? null : taskEvent.getState().getState();
            }
            restTrigger.approval = trigger.getApprovalName();
            restTrigger.partial = flag(trigger.isPartial());
            restTrigger.queue = flag(trigger.isQueued());
            restTrigger.newEvent = trigger.getNewEvent();
            List<Condition> conditions = new ArrayList<>();
            for (Condition condition : trigger.getConditions()) {
                // As with approvals, conditions that do not apply to the product are left out.
                if (condition.isApplicableToProduct()) {
                    conditions.add(condition);
                }
            }
            restTrigger.conditions = toRestConditions(conditions);
            // The action is read with a null argument and trimmed, and a blank action becomes
            // null. On the way back, toMacro(RestTrigger) puts it in the body, with null turned
            // into an empty string.
            restTrigger.action = StringUtils.trimToNull(trigger.getAction(null));
            return restTrigger;
        }

        /**
         * The REST conditions of the kinds the conditions' markup names give.
         */
        private List<RestCondition> toRestConditions(List<Condition> conditions) {
            // Callers always pass a list they built themselves, so only the empty case needs
            // handling; it gives null, which keeps the field out of the REST form.
            if (conditions.isEmpty()) {
                return null;
            }
            List<RestConditionAdapter.AdaptedRestCondition> adapted = new ArrayList<>();
            for (Condition condition : conditions) {
                RestConditionAdapter.AdaptedRestCondition adaptedCondition = new RestConditionAdapter.AdaptedRestCondition();
                adaptedCondition.type = condition.getType();
                // A negate flag that is off becomes null, as with every other flag.
                adaptedCondition.negate = flag(condition.isNegate());
                adaptedCondition.value = condition.getValue();
                adapted.add(adaptedCondition);
            }
            try {
                // Any RuntimeException from the adapter is wrapped, so callers of toRest see only
                // MapperException.
                return CONDITION_ADAPTER.unmarshal(adapted);
            } catch (RuntimeException e) {
                throw new MapperException("A condition has no REST form: " + e.getMessage(), e);
            }
        }

        private static RestItemList.Negated toNegated(Condition condition) {
            // The value is split into a list and the negate flag is kept. join(RestItemList) later
            // rebuilds it, putting '!' before the whole list when it is negated.
            return new RestItemList.Negated(Arrays.asList(MiscUtils.splitAndTrim(condition.getValue())), flag(condition.isNegate()));
        }

        private static RestItemList toItemList(String commaSeparated) {
            // A blank string becomes null; otherwise it is split into items.
            return StringUtils.isBlank(commaSeparated) ? null : new RestItemList(Arrays.asList(MiscUtils.splitAndTrim(commaSeparated)));
        }

        // ------------------------------------------------------------------------------ REST to markup

        private SerializableMacro toMacro(RestWorkflow restWorkflow) {
            SerializableMacro macro = new SerializableMacro(Workflow.MACRO_NAME, true);
            // Name and description come only from their own fields. Properties with those keys,
            // compared without case, are skipped below.
            macro.addParameter(Workflow.PARAM_NAME, restWorkflow.name);
            macro.addParameter(Workflow.PARAM_DESCRIPTION, restWorkflow.description);
            if (restWorkflow.properties != null) {
                for (Map.Entry<String, String> property : restWorkflow.properties.entrySet()) {
                    if (!isNameOrDescription(property.getKey())) {
                        macro.addParameter(property.getKey(), property.getValue());
                    }
                }
            }
            // nonNull lets a list that is missing from the JSON be iterated as empty.
            for (RestWorkflow.RestParameter parameter : nonNull(restWorkflow.parameters)) {
                SerializableMacro parameterMacro = new SerializableMacro(WorkflowParameterDefinition.MACRO_NAME, true);
                parameterMacro.addParameter(parameter.name);
                // A type is written only when WorkflowParameterType.parse gives something other
                // than DEFAULT. A type naming the default is therefore left out, just as a missing
                // one is.
                if (parameter.type != null && WorkflowParameterType.parse(parameter.type) != WorkflowParameterType.DEFAULT) {
                    parameterMacro.addParameter("type", parameter.type);
                }
                parameterMacro.addParameter("value", parameter.value);
                parameterMacro.addParameter("options", join(parameter.options));
                // edit is written only when it is TRUE; false and null both become null.
                parameterMacro.addParameter("edit", trueOrNull(parameter.edit));
                // The description goes into the macro body, with null turned into an empty string.
                parameterMacro.setBody(StringUtils.defaultString(parameter.description));
                macro.addMacro(parameterMacro);
            }
            if (restWorkflow.instructions != null) {
                // The model's Instructions class builds this macro, so instructions from JSON get
                // the same markup as the model produces itself.
                macro.addMacro(new Instructions(restWorkflow.instructions.title, restWorkflow.instructions.body,
                        restWorkflow.instructions.style).toMacro());
            }
            for (RestState state : nonNull(restWorkflow.states)) {
                macro.addMacro(toMacro(state));
            }
            for (RestWorkflow.RestTrigger trigger : nonNull(restWorkflow.triggers)) {
                macro.addMacro(toMacro(trigger));
            }
            // toRest fills the workflow-level read confirmation only when it is not the final
            // state's own one. A round trip therefore does not add that confirmation a second time
            // here.
            if (restWorkflow.readAck != null) {
                macro.addMacro(toMacro(restWorkflow.readAck));
            }
            return macro;
        }

        private SerializableMacro toMacro(RestState state) {
            SerializableMacro macro = new SerializableMacro(State.MACRO_NAME, true);
            // The state name is the macro's single-argument parameter, given before the named
            // ones.
            macro.addParameter(state.name);
            // trueOrNull collapses false and null alike, so each of these flags is written only
            // when it is TRUE.
            macro.addParameter("final", trueOrNull(state.finalState));
            macro.addParameter("description", state.description);
            macro.addParameter("colour", state.colour);
            macro.addParameter("duedate", state.dueDate);
            macro.addParameter("changeduedate", trueOrNull(state.changeDueDate));
            macro.addParameter("assignable", trueOrNull(state.assignable));
            macro.addParameter("taskable", trueOrNull(state.taskable));
            macro.addParameter("hideselection", trueOrNull(state.hideSelection));
            macro.addParameter("hidefrompath", trueOrNull(state.hideFromPath));
            macro.addParameter("versionscompleted", trueOrNull(state.versionsCompleted));
            macro.addParameter("requiredparams", join(state.requiredParams));
            RestTransitions transitions = state.transitions;
            // Transitions may be missing from JSON input; then no transition parameter is written.
            if (transitions != null) {
                macro.addParameter("end", trueOrNull(transitions.end));
                macro.addParameter("approved", transitions.approved);
                macro.addParameter("rejected", transitions.rejected);
                macro.addParameter("updated", transitions.updated);
                macro.addParameter("expired", transitions.expired);
                macro.addParameter("completed", transitions.completed);
                // submit is already one string, while select is a list joined with commas.
                macro.addParameter("submit", transitions.submit);
                macro.addParameter("select", join(transitions.select));
            }
            for (RestApproval approval : nonNull(state.approvals)) {
                macro.addMacro(toMacro(approval));
            }
            for (RestTask task : nonNull(state.tasks)) {
                SerializableMacro taskMacro = new SerializableMacro("task", false);
                taskMacro.addParameter("name", task.name);
                taskMacro.addParameter("type", task.type);
                taskMacro.addParameter("assignee", task.assignee);
                taskMacro.addParameter("duedate", task.dueDate);
                taskMacro.addParameter("note", task.note);
                macro.addMacro(taskMacro);
            }
            if (state.readAck != null) {
                macro.addMacro(toMacro(state.readAck));
            }
            return macro;
        }

        private SerializableMacro toMacro(RestApproval approval) {
            SerializableMacro macro = new SerializableMacro(Approval.MACRO_NAME, false);
            macro.addParameter(approval.name);
            // The minimum is already a string from the REST form and is passed on as it is.
            macro.addParameter("minimum", approval.minimum);
            macro.addParameter("assignable", trueOrNull(approval.assignable));
            macro.addParameter("rememberassignees", trueOrNull(approval.rememberAssignees));
            macro.addParameter("approvelabel", approval.approveLabel);
            macro.addParameter("rejectlabel", approval.rejectLabel);
            macro.addParameter("credentials", approval.credentials);
            macro.addParameter("preassignedusers", join(approval.preassignedUsers));
            macro.addParameter("preassignedgroups", join(approval.preassignedGroups));
            // toRestApproval never fills selectedApprover or selectedApprovers, so these values
            // come only from JSON input.
            macro.addParameter("selectedapprover", join(approval.selectedApprover));
            macro.addParameter("selectedapprovers", join(approval.selectedApprovers));
            // These parameters use the same TYPE constants that toRestApproval matched on. join
            // adds a leading '!' for a negated list, so the negation survives the round trip.
            macro.addParameter(UserCondition.TYPE, join(approval.users));
            macro.addParameter(GroupCondition.TYPE, join(approval.groups));
            macro.addParameter(UserCondition.ALLOWED_ASSIGN_TYPE, join(approval.allowedAssignUsers));
            macro.addParameter(GroupCondition.ALLOWED_ASSIGN_TYPE, join(approval.allowedAssignGroups));
            addConditions(macro, approval.conditions);
            return macro;
        }

        private SerializableMacro toMacro(RestWorkflow.RestTrigger trigger) {
            SerializableMacro macro = new SerializableMacro(Trigger.MACRO_NAME, true);
            // The event name is the single-argument parameter.
            macro.addParameter(trigger.event);
            macro.addParameter("task", trigger.task);
            macro.addParameter("state", trigger.state);
            macro.addParameter(Trigger.PARAM_APPROVAL, trigger.approval);
            macro.addParameter(Trigger.PARAM_PARTIAL, trueOrNull(trigger.partial));
            macro.addParameter(Trigger.PARAM_QUEUE, trueOrNull(trigger.queue));
            macro.addParameter(Trigger.PARAM_NEW_EVENT, trigger.newEvent);
            addConditions(macro, trigger.conditions);
            // The action body is trimmed, and a missing action gives an empty body.
            macro.setBody(StringUtils.trimToEmpty(trigger.action));
            return macro;
        }

        private SerializableMacro toMacro(RestReadAck readAck) {
            SerializableMacro macro = new SerializableMacro(ReadAckMacro.READ_ACK_MACRO);
            macro.addParameter(UserCondition.TYPE, join(readAck.users));
            macro.addParameter(GroupCondition.TYPE, join(readAck.groups));
            macro.addParameter(ReadAckMacro.PARAM_DUEDATE, readAck.dueDate);
            // both options are on unless set off
            if (Boolean.FALSE.equals(readAck.changeDueDate)) {
                macro.addParameter(ReadAckMacro.PARAM_CHANGE_DUE_DATE, false);
            }
            if (Boolean.FALSE.equals(readAck.approverRequestOption)) {
                macro.addParameter(ReadAckMacro.APPROVER_REQUEST_OPTION, false);
            }
            return macro;
        }

        /**
         * Each condition as the macro parameter its kind names; a negated one's value starts with '!'.
         */
        private void addConditions(SerializableMacro macro, List<RestCondition> conditions) {
            // Null or empty conditions add nothing.
            if (conditions == null || conditions.isEmpty()) {
                return;
            }
            // marshal turns each REST condition back into its type, negate and value triple.
            for (RestConditionAdapter.AdaptedRestCondition condition : CONDITION_ADAPTER.marshal(conditions)) {
                if (condition.type == null) {
                    // A condition without a kind aborts the whole conversion, so fromRest fails
                    // before any parsing.
                    throw new MapperException("A condition of unknown kind: " + condition.value);
                }
                // Conditions with a blank value are skipped without error. For example, type T
                // with negate TRUE and value "x" is written as parameter T with "!x".
                if (StringUtils.isNotBlank(condition.value)) {
                    macro.addParameter(condition.type, (Boolean.TRUE.equals(condition.negate) ? "!" : "") + condition.value);
                }
            }
        }

        // ------------------------------------------------------------------------------ helpers

        private static boolean isNameOrDescription(String key) {
            // The comparison ignores case, so a property key in any letter case counts as the name
            // or description.
            return Workflow.PARAM_NAME.equalsIgnoreCase(key) || Workflow.PARAM_DESCRIPTION.equalsIgnoreCase(key);
        }

        /**
         * True or null, so that flags that are off are left out of the JSON.
         */
        private static Boolean flag(boolean value) {
            return value ? Boolean.TRUE : null;
        }

        private static Boolean trueOrNull(Boolean value) {
            // Null and FALSE both become null, so on the way to markup a flag parameter is added
            // only for TRUE.
            return Boolean.TRUE.equals(value) ? Boolean.TRUE : null;
        }

        private static String join(List<String> values) {
            // The values are joined with a bare comma, so a list of "a" and "b" gives "a,b"; a
            // null or empty list gives null.
            return values == null || values.isEmpty() ? null : String.join(",", values);
        }

        private static String join(RestItemList list) {
            if (list == null || list.items == null || list.items.isEmpty()) {
                return null;
            }
            // Only a Negated list whose negate is TRUE gets the prefix, and one '!' applies to the
            // whole list. For example, items "a" and "b" negated give "!a,b". A plain RestItemList
            // never gets the prefix.
            boolean negate = list instanceof RestItemList.Negated && Boolean.TRUE.equals(((RestItemList.Negated) list).negate);
            return (negate ? "!" : "") + String.join(",", list.items);
        }

        private static <T> List<T> nonNull(List<T> list) {
            // A null list becomes an empty list, so the loops in toMacro can iterate without null
            // checks.
            return list == null ? Collections.emptyList() : list;
        }

        private static <S, T> List<T> mapList(List<? extends S> sources, Function<S, T> mapper) {
            // Null or empty sources give null, not an empty list, so the REST field is left unset.
            if (sources == null || sources.isEmpty()) {
                return null;
            }
            // The result keeps the source order. Any exception from the mapper, such as a
            // MapperException for a condition, is passed to the caller.
            List<T> mapped = new ArrayList<>(sources.size());
            for (S source : sources) {
                mapped.add(mapper.apply(source));
            }
            return mapped;
        }
    }
}
