/*
 * Contract for reading, checking and changing the tasks of a page's workflow state.
 * DefaultPageTaskManager implements it by storing changes through StateManager and publishing page
 * or blog post events.
 */
package com.brineren.confluence.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.WorkflowException;

public interface PageTaskManager {


    PageTasks getPageTasks(AbstractPage page, boolean determineTaskAvailability, boolean strictTasks, boolean workflowAdminUser);

    void addPageTask(AbstractPage page, PageState state, PageTask task);

    void assignTask(AbstractPage page, PageState state, PageTask task, Assignment assignment);

    void completeTask(AbstractPage page, ConfluenceUser user, PageState state, PageTask task, TaskCompletion completion) throws WorkflowException;

    void updateTask(AbstractPage page, PageState state, PageTask task, PageTask oldTask, String performer);

    void removeTask(AbstractPage page, PageTask task, String deletionComment);

    
    /**
     * Sets each task's canComplete flag for the current user. workflowAdminUser makes every task
     * completable.
     */
    void determineTaskAvailability(AbstractPage page, PageTasks tasks, boolean strictTasks, boolean workflowAdminUser) ;

    /**
     * canViewWorkflow is a permission result computed by the caller. strictTasks limits completion
     * to the task performer, the assignment performer or the assignee.
     */
    boolean canComplete(PageTask task, ConfluenceUser user, boolean canViewWorkflow, boolean strictTasks);


}
