/*
 * Turns a page state and its tasks into one flat list of Activity entries. The constructor builds
 * a TasksMapper from the page manager and an ActorUtils made from the two user accessors. generate
 * asks the mapper for each task's activities, paired with the same state, and appends them in task
 * order. It always returns a new modifiable list, which is empty when the state is null or the
 * task list is null or empty.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.task.TasksMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityTasks;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentActivityTaskUseCase implements GenerateDocumentActivityTasks {
    private final TasksMapper tasksMapper;

    public GenerateDocumentActivityTaskUseCase(
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageManager pageManager,
            WorkflowUserAccessor workflowUserAccessor) {
        this.tasksMapper = new TasksMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
    }

    @Override
    public List<Activity> generate(PageState state, List<PageTask> tasks) throws Exception {
        List<Activity> activities = new ArrayList<>();
        // The mapper is called only when there is a state and at least one task.
        if (state != null && tasks != null && !tasks.isEmpty()) {
            for (PageTask task: tasks) {
                // The same state goes with every task, and each task may add any number of
                // activities.
                activities.addAll(this.tasksMapper.buildTaskActivities(state, task));
            }
        }
        return activities;
    }
}
