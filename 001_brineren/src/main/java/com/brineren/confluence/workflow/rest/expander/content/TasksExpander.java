/*
 * Builds the response's "tasks" list by joining two sources. Task records from the task service
 * for the page supply the id (the activity id), name, assignee, completion flag, last completion
 * and due date. The page status then supplies the actions the user may take on each task. Dates
 * are printed through Joda DateTime with TimerUtils.DEFAULT_FORMAT, and user names become User
 * objects through makeUser.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.adhoctasks.rest.model.Task;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.Completion;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.PageStatus;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * "tasks": the tasks of the page's current state, completed ones included: assignee, due date and
 * the last completion (who, when, outcome and comment). The actions on a task are those the page
 * status offers the current user on it (complete, assign).
 */
public class TasksExpander implements AbstractExpandersHandler.Expander<ContentWorkflowRequest, ContentWorkflowResponse>
{
    private final TaskService taskService;
    private final UserSearchManager userSearchManager;

    public TasksExpander(TaskService taskService, UserSearchManager userSearchManager)
    {
        this.taskService = taskService;
        this.userSearchManager = userSearchManager;
    }

    @Override
    public String getId()
    {
        return "tasks";
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request)
    {
        PageStatus pageStatus = request.getWorkflowAction().getPageStatus();
        // Set before the loop, so a page with no tasks gets an empty list rather than an unset
        // field.
        response.tasks = new ArrayList<>();
        for (ContentTask contentTask : taskService.getTasks(request.getPage()))
        {
            com.brineren.workflow.model.Task task = contentTask.getTask();
            Assignment assignment = task.getCurrentAssignment();
            // The assignee is null when the task has no current assignment or the assignee name is
            // blank.
            Task restTask = new Task(task.getActivityId(), task.getName(), makeUser(assignment != null ? assignment.getAssignee() : null), task.isCompleted());
            Completion completion = task.getLastCompletion();
            // A task never completed has no completion, so comment, last action, actor and date
            // keep the Task's defaults.
            if (completion != null)
            {
                restTask.setComment(completion.getComment());
                restTask.setLastAction(completion.getOutcome());
                restTask.setActor(makeUser(completion.getPerformer()));
                // A completion without a date yields a null date string instead of an error.
                restTask.setDate(completion.getDate() != null ? TimerUtils.DEFAULT_FORMAT.print(new DateTime(completion.getDate())) : null);
            }
            if (task.getDueDate() != null)
            {
                restTask.setDueDate(TimerUtils.DEFAULT_FORMAT.print(new DateTime(task.getDueDate())));
            }
            // A page status without tasks adds no actions, so every task keeps only the actions it
            // was created with.
            if (pageStatus.getTasks() != null)
            {
                for (Task offered : pageStatus.getTasks())
                {
                    // Entries are matched by comparing the offered id with the activity id. Each
                    // matching entry appends its actions, so two entries with the same id add both
                    // sets.
                    if (offered.getId().equals(restTask.getId()))
                    {
                        restTask.getActions().addAll(offered.getActions());
                    }
                }
            }
            response.tasks.add(restTask);
        }
    }

    /**
     * Blank or null names give null without a lookup. Other names are resolved by the user search
     * manager, with null passed as its second argument.
     */
    private User makeUser(String userName)
    {
        return StringUtils.isBlank(userName) ? null : userSearchManager.makeUser(userName, null);
    }
}
