/*
 * Completes a named workflow task on the current page or blog post. execute resolves the page from
 * the render context and takes the task name from the task parameter, or else from the first
 * positional argument. Only in execute mode does it look the task up through the task service and
 * complete it with the optional comment. Failures to complete are logged through logMessage, and
 * the macro renders as an empty string.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.Task;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CompleteTaskMacro extends AbstractActionMacro {

	/**
	 * task name parameter
	 */
	protected static final String PARAM_TASKNAME = "task";
	/**
	 * task comment parameter
	 */
	protected static final String PARAM_COMMENT = "comment";
	
	/**
	 * Must be set through setTaskService before execute-mode rendering, since getPageTask calls it
	 * directly.
	 */
	protected TaskService taskService;
	
	/* (non-Javadoc)
	 * @see com.atlassian.renderer.v2.macro.BaseMacro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
	 */
	public String execute(
			@SuppressWarnings("rawtypes") Map params,
			String body,
			RenderContext renderContext) throws MacroException {

		AbstractPage page = null;
		// A non-page render context, or a page context holding something other than a page or blog
		// post, leaves page null and ends in the exception below.
		if (renderContext instanceof PageContext) {
	    	ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
	    	if (ceo instanceof AbstractPage) {
	    		page = (AbstractPage)ceo;
	    	}
		}
		if (page == null) {			
			throw new MacroException("This macro can only be used on a page or blog post");
		}
		
		//get comment parameter
		String comment = MapUtils.getString(params, PARAM_COMMENT);
		//get task name parameter
		String taskName = MapUtils.getString(params, PARAM_TASKNAME);
		// The named task parameter wins; the first positional argument is used only when it is
		// null or blank.
		if (!StringUtils.isNotBlank(taskName)) {
			//if not set, get the first anonymous
			taskName = MapUtils.getString(params, "0");
		}
		// This check runs in every mode, so a missing name fails rendering even when nothing would
		// be executed.
		if (!StringUtils.isNotBlank(taskName)) {
			throw new MacroException("Task Name not specified");
		}
		if (inExecuteMode(renderContext)) {
		    Task task = getPageTask(taskName, page);
		    // An unknown task name or an already completed task is skipped silently.
		    if (task != null && !task.isCompleted()) {
		        try {
                    // Completion is keyed by the task's activity id, not its name; a
                    // WorkflowException is reported on screen, while other exceptions propagate.
                    taskService.completeTask(page, task.getActivityId(), comment);
                } catch (WorkflowException e) {
                    // log to screen
                    logMessage(renderContext, e);
                }
		    }
		}
    	
		return "";
	}
	
	/**
	 * Returns the first task whose name equals the given one exactly and case-sensitively, or null
	 * when none does.
	 */
	protected Task getPageTask(String taskName, AbstractPage page) {
	    List<ContentTask> tasks = taskService.getTasks(page);
	    for (ContentTask contentTask : tasks) {
            if (contentTask.getTask().getName().equals(taskName)) {
                return contentTask.getTask();
            }            
        }
	    return null;
	}
	

    @Override
    protected String getName() {
    	return "complete-task";
    }

    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }
}
