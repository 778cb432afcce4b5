/*
 * Builds the REST response describing a page's workflow. makeContentWorkflowResponse reads the
 * page status from the workflow action and resolves the current state against the page's
 * workflows. It stores transition parameters on the action, then lets the expanders registered in
 * the constructor fill the requested sections, with "state" always included. Unless the
 * installation is the Workflows app, built-in state names and the default approval then get
 * translations from i18n keys.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.expander.content.ActionsExpander;
import com.brineren.confluence.workflow.rest.expander.content.ApprovalsExpander;
import com.brineren.confluence.workflow.rest.expander.content.StateExpander;
import com.brineren.confluence.workflow.rest.expander.content.StatesExpander;
import com.brineren.confluence.workflow.rest.expander.content.TasksExpander;
import com.brineren.confluence.workflow.rest.model.ContentApproval;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultContentWorkflowAccessor extends AbstractExpandersHandler<ContentWorkflowRequest, ContentWorkflowResponse> implements ContentWorkflowAccessor
{
    private final static Logger log = LoggerFactory.getLogger(DefaultContentWorkflowAccessor.class);

    /**
     * Static but assigned from getIds() in the constructor, so each new instance overwrites it.
     */
    public static String expanderIds;

    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager parameterManager;
    private final ComalaI18nBean comalaI18nBean;
    private final WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * taskService, userSearchManager and stateSelectionManager are not kept; they only go to the
     * expanders built here.
     */
    public DefaultContentWorkflowAccessor(WorkflowAccessor workflowAccessor,
                                          InternalWorkflowParameterManager parameterManager,
                                          TaskService taskService,
                                          UserSearchManager userSearchManager,
                                          WorkflowsFeatureManager workflowsFeatureManager,
                                          StateSelectionManager stateSelectionManager,
                                          ComalaI18nBean comalaI18nBean)
    {
        this.workflowAccessor = workflowAccessor;
        this.parameterManager = parameterManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;


        addExpander(new StateExpander(workflowAccessor, stateSelectionManager));
        addExpander(new StatesExpander(workflowAccessor));
        addExpander(new ApprovalsExpander());
        addExpander(new ActionsExpander());
        addExpander(new TasksExpander(taskService, userSearchManager));

        expanderIds = getIds();
    }

    @Override
    public ContentWorkflowResponse makeContentWorkflowResponse(AbstractPage page, WorkflowAction workflowAction, boolean admin, String expand)
    {
        // Only these state names get translated; any other name keeps no translation.
        List<String> defaultStates = Arrays.asList("Review", "Rejected", "Approved", "Expired", "Draft", "In Approval", "Published", "Obsolete");
        String defaultApproval = "Review this page";

        if (log.isDebugEnabled())
        {
            log.debug(String.format("Beginning making contentWorkflowResponse(pageId:%s, isAdmin: %b, expand: %s)",
                    (page != null ? page.getIdAsString() : "<null>"),
                    admin,
                    expand
            ));
        }

        // A missing page status yields null instead of a response, so callers must handle a null
        // result.
        if (workflowAction.getPageStatus() == null)
        {
            // Maybe thrown an exception?
            return null;
        }

        final ContentWorkflowResponse response = new ContentWorkflowResponse();

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);

        // An empty string, not null, is used when no workflow has states.
        response.workflowName = pageWorkflows.getFirstWorkflowWithStates() != null ? pageWorkflows.getFirstWorkflowWithStates().getName() : "";

        if (workflowAction.getPageStatus().getMessages() != null)
        {
            response.messages = workflowAction.getPageStatus().getMessages();
        }

        String stateName = workflowAction.getPageStatus().getStateName();

        // May be null when the name matches no state; shouldDisplaySuppressReadConfirmation then
        // returns false.
        State currentState = pageWorkflows.getState(stateName);

        response.displayProgressTracker = workflowAction.getPageStatus().isDisplayProgressTracker();

        response.displaySuppressReadConfirmation = shouldDisplaySuppressReadConfirmation(currentState, pageWorkflows);

        //do not include parameters in rest if not set to admin
        Map<String, List<PageWorkflowParameter>> params = parameterManager.getParametersForAnyTransition(page,currentState, admin);

        // Set on the caller's action before the request wrapping it is created, so the parameters
        // travel into expansion.
        workflowAction.params = params;

        if (!StringUtils.isNotBlank(expand))
        {
            expand = "";
        }

        // Make sure state is required
        ContentWorkflowRequest request = new ContentWorkflowRequest(page, workflowAction, admin);
        // StringUtils.split drops empty tokens but does not trim, so "approvals,,tasks" gives
        // approvals and tasks, while " tasks" keeps its space. The set removes duplicates, so
        // expand "approvals" passes approvals and state, in no fixed order.
        Set<String> ids = new HashSet<>(Arrays.asList(StringUtils.split(expand, ",")));
        ids.add("state");
        expand(response, request, ids.toArray(new String[ids.size()]));

        //workflows plugin is already translated and don't need to be translated
        if (!workflowsFeatureManager.isWorkflowsApp()){

            if(response.state != null && defaultStates.contains(response.state.name) )
            {
                addTranslationState(response, defaultStates);
            }

            if(response.states != null) {
                addTranslationStates(response, defaultStates);
            }

            if(response.approvals != null) {
                addTranslationApprovals(response, defaultApproval);
            }
        }

        // Contributors are copied even when null; roles are set only when the list has entries,
        // otherwise the response keeps its default.
        response.contributors = workflowAction.getContributors();

        log.debug("Finishing making contentWorkflowResponse");

        //add the roles for the header change my workflow
        List<String> roles = workflowAction.getRoles();
        if (null != roles && ! roles.isEmpty())
            response.roles = roles;

        return response;
    }

    private void addTranslationState(ContentWorkflowResponse response, List<String> defaultStates)
    {
        response.state.nameTranslation= toTranslate(response.state.name, "workflow.state.name.");
    }

    private void addTranslationStates(ContentWorkflowResponse response, List<String> defaultStates)
    {
        for (com.brineren.confluence.workflow.rest.model.State state : response.states)
        {
            if(defaultStates.contains(state.name)){
                state.nameTranslation= toTranslate(state.name, "workflow.state.name.");
            }
        }
    }

    private void addTranslationApprovals(ContentWorkflowResponse response, String defaultApproval)
    {
        for (ContentApproval approval : response.approvals)
        {
            // Matching ignores case, so "review this page" is also translated, via key
            // workflow.approval.name.reviewthispage.
            if(approval.name.equalsIgnoreCase(defaultApproval))
                approval.nameTranslation = toTranslate(approval.name, "workflow.approval.name.");
        }
    }

    private String toTranslate(String stateName, String propertyKey)
    {
        // The key suffix is the name with all whitespace removed and lower-cased, so "In Approval"
        // reads workflow.state.name.inapproval.
        String stateToTranslate = StringUtils.deleteWhitespace(stateName).toLowerCase();
        String value = comalaI18nBean.getText(propertyKey + stateToTranslate);

        return value;
    }

    /**
     * True only when read acknowledgement is configured, a current state exists, the approver
     * request option is on, and the current state can reach a final state.
     */
    private boolean shouldDisplaySuppressReadConfirmation(State currentState, PageWorkflows pageWorkflows){
        ReadAck readAck = pageWorkflows.getReadAck();

        if(readAck == null){
            return false;
        }

        if(currentState == null){
            return false;
        }

        return readAck.getApproverRequestOption() &&
                (isNextApprovedStateFinal(currentState) || oneOfTheNextStatesCanBeFinal(currentState));
    }

    private boolean isNextApprovedStateFinal(State currentState){
        return currentState.getApprovedState() != null && currentState.getApprovedState().isFinalState();
    }

    private boolean oneOfTheNextStatesCanBeFinal(State currentState){
        Optional<State> potentialFinalState = Optional.empty();

        // Only a state with exactly one state selection is examined; with none or several the
        // result is false, and any final allowed state suffices.
        if(currentState.getStateSelections().size() == 1){
            potentialFinalState = currentState.getStateSelections().get(0)
                    .getAllowedStates()
                    .stream()
                    .filter(State::isFinalState)
                    .findAny();
        }

        return (potentialFinalState.isPresent());
    }

}
