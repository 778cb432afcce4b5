/*
 * Turns a page state into the activities that describe its state transition, given the state that
 * came before it. The constructor builds a StatesMapper from the page manager and an ActorUtils
 * made from the two user accessors. generate returns a new modifiable list holding the mapper's
 * activities, or an empty list when the state is null.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.state.StatesMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityStates;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentActivityStateUseCase implements GenerateDocumentActivityStates {
    private final StatesMapper statesMapper;

    public GenerateDocumentActivityStateUseCase(
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageManager pageManager,
            WorkflowUserAccessor workflowUserAccessor) {
        this.statesMapper = new StatesMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
    }

    @Override
    public List<Activity> generate(PageState state, PageState previousState) throws Exception {
        List<Activity> activities = new ArrayList<>();
        // Only the current state is required. previousState is passed to the mapper as given,
        // including null.
        if (state != null) {
            // The mapper's result is copied into a new list, so callers can change what they get
            // back.
            activities.addAll(this.statesMapper.buildStateTransitionActivities(state, previousState));
        }
        return activities;
    }
}
