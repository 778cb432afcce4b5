/*
 * Builds a page's workflow activity list from its state history and its approval checks.
 * generateActivity turns each recorded state into a transition activity, followed by one activity
 * for each approver of the checks tied to that state, and then sorts everything by moment.
 * generateCurrentActivity returns at most the transition of the current state. Both mappers share
 * one ActorUtils built in the constructor.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivity;
import com.brineren.confluence.cloud.migration.usecases.mappers.ApprovalsMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.TransitionsMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.ipc.api.DefaultStateService;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GenerateActivityUseCase implements GeneratePageActivity {
    private static final Logger log = LoggerFactory.getLogger(GenerateActivityUseCase.class);
    private final StateService stateService;
    private final ApprovalAccessor approvalAccessor;
    private final TransitionsMapper transitionsMapper;
    private final ApprovalsMapper approvalsMapper;

    /**
     * The user accessors and PageManager are used only to build the two mappers and are not kept
     * as fields.
     */
    public GenerateActivityUseCase(StateService stateService,
                                   ApprovalAccessor approvalAccessor,
                                   @ComponentImport UserAccessor userAccessor,
                                   @ComponentImport PageManager pageManager,
                                   WorkflowUserAccessor workflowUserAccessor
    ) {
        this.stateService = stateService;
        this.approvalAccessor = approvalAccessor;
        ActorUtils actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        this.transitionsMapper = new TransitionsMapper(pageManager, actorUtils);
        this.approvalsMapper = new ApprovalsMapper(pageManager, actorUtils);
    }

    @Override
    public List<Activity> generateActivity(AbstractPage page) {
        List<Activity> activities = new ArrayList<>();
        // The injected StateService must be a DefaultStateService, since getStates is reached only
        // through this cast.
        List<PageState> states = ((DefaultStateService) stateService).getStates(page);
        List<ApprovalCheck> approvalChecks = Arrays.asList(approvalAccessor.getApprovalChecks(page));

        states.forEach(state -> {
            activities.add(transitionsMapper.buildTransitionActivity(state));

            // Each state rescans every approval check; a check adds activities to every state
            // whose id matches its state id, and a check with no approvers adds nothing.
            approvalChecks
                    .stream()
                    .filter(approvalCheck -> approvalCheck.getStateId() == state.getId())
                    .forEach(approvalCheck -> {
                        List<Approver> approvers = Arrays.asList(approvalCheck.getApprovers());

                        approvers.forEach(approver -> activities.add(
                                approvalsMapper.buildApprovalOrRejectionActivity(state, approvalCheck, approver))
                        );
                    });
        });

        // List.sort is stable, so activities with equal moments keep their insertion order, which
        // keeps a state's transition ahead of its own approvals when their times tie.
        activities.sort(Comparator.comparingLong(Activity::getMoment));
        return activities;
    }

    @Override
    public List<Activity> generateCurrentActivity(AbstractPage page) {
        // A null result means there is no current state and leads to an empty list.
        PageState currentState = (PageState) stateService.getCurrentState(page);
        if (currentState != null) {
            if (currentState.getPage() != null) {
                Activity activity = transitionsMapper.buildTransitionActivity(currentState);
                return Collections.singletonList(activity);
            } else {
                // A current state without a page is logged as an error and falls through to the
                // empty result.
                log.error("Page" + page.getTitle() + " has not been state initialised");
            }
        }
        // Reached both for a null state and for a state without a page; the success path has
        // already returned above.
        log.debug("No activities generated for page " + page.getTitle());
        return Collections.emptyList();
    }
}
