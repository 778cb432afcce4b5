package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.model.PageContentTask;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ContentTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bean "taskService", exported as an OSGi service. It reads and completes the tasks of the current
 * state of pages and blog posts through PageTaskManager; other content has no tasks.
 */
@SuppressWarnings( { "SpringJavaAutowiredMembersInspection", "unused" } )
@Component( "taskService" )
@ExportAsService
public class DefaultTaskService extends AbstractAdhocService implements TaskService
{
    private static final Logger log = LoggerFactory.getLogger( DefaultTaskService.class );

    private final PageTaskManager pageTaskManager;

    public DefaultTaskService( @ComponentImport final UserAccessor userAccessor,
                               final WorkflowAccessor workflowAccessor,
                               final StateManager stateManager,
                               final PageTaskManager pageTaskManager ) {

        super( userAccessor, workflowAccessor, stateManager );

        this.pageTaskManager = pageTaskManager;
    }

    /**
     * The tasks of the content's latest state, completed ones included, in the order the state keeps
     * them. Deleted tasks are not listed.
     */
    @Override
    public List<ContentTask> getTasks( final ContentEntityObject content ) {
        if ( !( content instanceof AbstractPage ) ) {
            return Collections.emptyList();
        }
        final AbstractPage page = (AbstractPage) content;
        final PageTasks pageTasks = pageTaskManager.getPageTasks( page, false, false, false );
        if ( pageTasks == null || pageTasks.get() == null ) {
            return Collections.emptyList();
        }
        final List<ContentTask> contentTasks = new ArrayList<>( pageTasks.get().size() );
        for ( final PageTask task : pageTasks.get() ) {
            contentTasks.add( new PageContentTask( page, task ) );
        }
        return contentTasks;
    }

    /**
     * Completes an open task of the content's current state as the current user. The user must be
     * allowed to complete it as the page's task rules say (edit permission, and in strict mode being
     * its creator, assigner or assignee; workflow administrators always may). Completing the last open
     * task publishes the all-tasks-complete event, which moves the page to the state's completed
     * state.
     *
     * @throws WorkflowException when the content has no workflow, no such task is open, or the user
     *                           may not complete it
     */
    @Override
    public void completeTask( final ContentEntityObject content, final String taskActivityId, final String comment ) throws WorkflowException {
        if ( StringUtils.isBlank( taskActivityId ) ) {
            throw new WorkflowException( "No task given to complete on " + content );
        }
        new WorkflowCommand( content ) {
            @Override
            public Object doCommand( final AbstractPage page, final ConfluenceUser user, final PageWorkflows pageWorkflows, final PageState state ) throws WorkflowException {
                final boolean workflowAdmin = pageWorkflows.getValueStore().canAdminWorkflow( user );
                final PageTasks pageTasks = pageTaskManager.getPageTasks( page, true, pageWorkflows.isStrictTasks(), workflowAdmin );
                final PageTask task = findTask( pageTasks, taskActivityId.trim() );
                if ( task == null ) {
                    throw new WorkflowException( "Task " + taskActivityId + " does not exist on " + page );
                }
                if ( task.isCompleted() ) {
                    throw new WorkflowException( "Task " + task.getName() + " is already completed on " + page );
                }
                if ( !task.canComplete() ) {
                    throw new WorkflowException( "User " + ( user == null ? "anonymous" : user.getName() ) + " is not allowed to complete task " + task.getName() + " on " + page );
                }

                final TaskCompletion completion = new TaskCompletion( user == null ? null : user.getName(), new Date(),
                        TaskCompletion.COMPLETED, StringUtils.trimToNull( comment ) );
                if ( log.isDebugEnabled() ) {
                    log.debug( page + " completing task " + task.getName() + " by " + completion.getPerformer() );
                }
                pageTaskManager.completeTask( page, user, state, task, completion );
                return null;
            }
        }.execute();
    }

    private PageTask findTask( final PageTasks pageTasks, final String taskActivityId ) {
        if ( pageTasks == null || pageTasks.get() == null ) {
            return null;
        }
        for ( final PageTask task : pageTasks.get() ) {
            if ( taskActivityId.equals( task.getActivityId() ) ) {
                return task;
            }
        }
        return null;
    }
}
