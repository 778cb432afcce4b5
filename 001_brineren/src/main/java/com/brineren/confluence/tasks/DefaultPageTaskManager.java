/*
 * Keeps the tasks of a page's or blog post's latest workflow state, decides per user which of them
 * can be completed, and records changes through StateManager. Each changing method first persists
 * through stateManager and then publishes an event. A Page gets page events, and any other content
 * is cast to BlogPost and gets blog post events. Completing a question task can reassign it
 * through assignTask before the completion is stored. Permission checks take the user from
 * AuthenticatedUserThreadLocal, so availability is worked out for whoever runs the current thread.
 */
package com.brineren.confluence.tasks;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.event.blogpost.AllBlogPostTasksCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUnassignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.AllPageTasksCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUnassignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.WorkflowException;

import org.springframework.stereotype.Component;

@Component
public class DefaultPageTaskManager implements PageTaskManager {

    public static final String TASKS_KEY = "com.brineren.awp.tasks";

    private final StateManager stateManager;
    private final StateAccessor stateAccessor;
    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;

    public DefaultPageTaskManager(StateManager stateManager, StateAccessor stateAccessor, @ComponentImport PermissionManager permissionManager, @ComponentImport EventPublisher eventPublisher) {
        this.stateManager = stateManager;
        this.stateAccessor = stateAccessor;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public PageTasks getPageTasks(AbstractPage page, boolean determineTaskAvailability, boolean strictTasks, boolean workflowAdminUser) {
        PageState state = stateAccessor.getLatestState(page);
        if (state == null) {
            return null;
        }
        PageTasks tasks = state.getPageTasks();
        if (determineTaskAvailability) {
            determineTaskAvailability(page, tasks, strictTasks, workflowAdminUser);
        }
        return tasks;
    }

    @Override
    public void determineTaskAvailability(AbstractPage page, PageTasks tasks, boolean strictTasks, boolean workflowAdminUser) {
        // The user may be null (anonymous), and canComplete then refuses unless workflowAdminUser
        // is set.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // The EDIT permission is checked once and reused for every task. It is passed to
        // canComplete as its canViewWorkflow argument.
        boolean canEdit = permissionManager.hasPermission(user, Permission.EDIT, page);
        for (PageTask task : tasks.get()) {
            // workflowAdminUser short-circuits the check, so an admin flag marks every task
            // completable even for a null user.
            task.setCanComplete(workflowAdminUser || canComplete(task, user, canEdit, strictTasks));
        }
    }

    @Override
    public boolean canComplete(PageTask task, ConfluenceUser user, boolean canViewWorkflow, boolean strictTasks) {
        if (user == null) {
            return false;
        }

        if (!canViewWorkflow) {
            return false;
        }

        Assignment assignment = task.getCurrentAssignment();

        if (assignment == null || !strictTasks) {
            return true;
        }

        if (task.getPerformer().equals(user.getName())) {
            return true;
        }

        if (assignment.getPerformer().equals(user.getName())) {
            return true;
        }

        // The assignee can be null (an unassigned assignment), so only the assignee check is
        // null-guarded.
        return assignment.getAssignee() != null && assignment.getAssignee().equals(user.getName());
    }

    @Override
    public void addPageTask(AbstractPage page, PageState state, PageTask task) {
        // Only persists; no event is published for a new task here.
        stateManager.addTask(page, task);
    }

    @Override
    public void updateTask(AbstractPage page, PageState state, PageTask task, PageTask oldTask, String performer) {
        // Persists first and then compares the new task with oldTask. The name or comment check is
        // independent of the due-date checks, so one update can publish two events. The three
        // due-date checks exclude one another, so at most one due-date event fires. With a null
        // oldTask no event is published.
        stateManager.updateTask(page, task);

        if (page instanceof Page) {
            if (hasTaskDescriptionOrNameUpdated(task, oldTask)) {
                eventPublisher.publish(new PageTaskUpdatedEvent(this, (Page) page, state, task, oldTask, performer));
            }
            if (hasTaskDueDateCreated(task, oldTask)) {
                eventPublisher.publish(new PageTaskDueDateCreatedEvent(this, (Page) page, state, task, oldTask));
            }
            if (hasTaskDueDateUpdated(task, oldTask)) {
                eventPublisher.publish(new PageTaskDueDateUpdatedEvent(this, (Page) page, state, task, oldTask));
            }
            if (hasTaskDueDateRemoved(task, oldTask)) {
                eventPublisher.publish(new PageTaskDueDateDeletedEvent(this, (Page) page, state, task, oldTask));
            }
        } else {
            if (hasTaskDescriptionOrNameUpdated(task, oldTask)) {
                eventPublisher.publish(new BlogPostTaskUpdatedEvent(this, (BlogPost) page, state, task, oldTask, performer));
            }
            if (hasTaskDueDateCreated(task, oldTask)) {
                eventPublisher.publish(new BlogPostTaskDueDateCreatedEvent(this, (BlogPost) page, state, task, oldTask));
            }
            if (hasTaskDueDateUpdated(task, oldTask)) {
                eventPublisher.publish(new BlogPostTaskDueDateUpdatedEvent(this, (BlogPost) page, state, task, oldTask));
            }
            if (hasTaskDueDateRemoved(task, oldTask)) {
                eventPublisher.publish(new BlogPostTaskDueDateDeletedEvent(this, (BlogPost) page, state, task, oldTask));
            }
        }
    }

    @Override
    public void removeTask(AbstractPage page, PageTask task, String deletionComment) {
        // Only the store is told; no deletion event is published from here.
        stateManager.removeTask(page, task, deletionComment);
    }

    @Override
    public void assignTask(AbstractPage page, PageState state, PageTask task, Assignment assignment) {

        // The task, already carrying its new assignment, is stored before listeners hear of it.
        stateManager.updateTask(page, task);

        if (page instanceof Page) {

            // A null assignee in the assignment means the task was unassigned, so an unassign
            // event is sent instead of an assign event.
            if (assignment.getAssignee() == null) {
                eventPublisher.publish(new PageTaskUnassignEvent(this, (Page) page, state, task, assignment));
            } else {
                eventPublisher.publish(new PageTaskAssignEvent(this, (Page) page, state, task, assignment, false));
            }
        } else {
            if (assignment.getAssignee() == null) {
                eventPublisher.publish(new BlogPostTaskUnassignEvent(this, (BlogPost) page, state, task, assignment));
            } else {
                eventPublisher.publish(new BlogPostTaskAssignEvent(this, (BlogPost) page, state, task, assignment, false));
            }
        }
    }

    @Override
    public void completeTask(AbstractPage page, ConfluenceUser user, PageState state, PageTask task, TaskCompletion completion) throws WorkflowException {

        task.complete(completion);
        // Question tasks may be handed back to the person who raised them once someone else
        // answers.
        if (task.getType() == TaskType.QUESTION) {
            reassignQuestion(page, state, task, completion);
        }

        stateManager.updateTask(page, task);

        if (page instanceof Page) {
            eventPublisher.publish(new PageTaskCompleteEvent(this, (Page) page, state, task, completion));
        } else {
            eventPublisher.publish(new BlogPostTaskCompleteEvent(this, (BlogPost) page, state, task, completion));
        }


        // Reads the state again so the all-complete check uses what is stored now. The event fires
        // only when the caller's state is still the latest one and all its tasks are completed.
        PageState currentState = stateAccessor.getLatestState(page);
        if (state.getId() == currentState.getId() &&
                currentState.getPageTasks().isCompleted()) {

            if (page instanceof Page) {
                eventPublisher.publish(new AllPageTasksCompleteEvent(this, (Page) page, currentState));
            } else {
                eventPublisher.publish(new AllBlogPostTasksCompleteEvent(this, (BlogPost) page, currentState));
            }
        }
    }

    private void reassignQuestion(AbstractPage page, PageState state, PageTask task, TaskCompletion completion) {
        // Nothing is reassigned when either performer is unknown or when the task's performer
        // completed it themselves.
        if (task.getPerformer() == null || completion.getPerformer() == null || task.getPerformer().equals(completion.getPerformer())) {
            return;
        }
        // The assignment is built from the completer's name and date plus the task's own
        // performer. The completion comment is copied onto it, and assignTask stores it and
        // publishes the matching event.
        Assignment assignment = new Assignment(completion.getPerformer(), completion.getDate(), task.getPerformer(), null, null, null);
        assignment.setComment(completion.getComment());
        assignTask(page, state, task, assignment);
    }

    /**
     * Pairs a page id with its tasks.
     */
    private class TasksContainer {
        long pageId;
        PageTasks tasks;

        private TasksContainer(long pageId, PageTasks tasks) {
            this.pageId = pageId;
            this.tasks = tasks;
        }
    }

    /**
     * A name change counts only when both names are non-null. A null new comment never counts. An
     * empty new comment over a null old one is treated as unchanged. Example: old comment null and
     * new "" gives false, while old "a" and new "" gives true.
     */
    private boolean hasTaskDescriptionOrNameUpdated(PageTask task, PageTask oldTask) {
        if(task == null || oldTask == null) {
            return false;
        }
        if(task.getName() != null && oldTask.getName() != null && !task.getName().equals(oldTask.getName())) {
            return true;
        }
        if(task.getComment() != null && task.getComment().isEmpty() && oldTask.getComment() == null) {
            return false;
        }
        if(task.getComment() != null && !task.getComment().equals( oldTask.getComment())) {
            return true;
        }
        return false;
    }

    private boolean hasTaskDueDateRemoved(PageTask task, PageTask oldTask) {
        if(task == null || oldTask == null) {
            return false;
        }
        return oldTask.getDueDate() != null && task.getDueDate() == null;
    }

    private boolean hasTaskDueDateUpdated(PageTask task, PageTask oldTask) {
        if(task == null || oldTask == null) {
            return false;
        }
        // Covers only a change between two dates. Setting or clearing a date is caught by the
        // created and removed checks.
        return oldTask.getDueDate() != null && task.getDueDate() != null && !oldTask.getDueDate().equals(task.getDueDate());
    }

    private boolean hasTaskDueDateCreated(PageTask task, PageTask oldTask) {
        if(task == null || oldTask == null) {
            return false;
        }
        return oldTask.getDueDate() == null && task.getDueDate() != null;
    }


}
