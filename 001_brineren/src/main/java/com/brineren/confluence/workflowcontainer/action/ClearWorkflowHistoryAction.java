/*
 * Runs a space administrator's request to clear workflow history for every page and blog post in
 * the current space as a long-running task. doClearWorkflowHistory builds the inner task, hands it
 * to the task manager under the authenticated user, keeps the returned id for getTaskId and
 * publishes a space event. The task collects content ids, splits them into batches of BATCH_SIZE
 * and runs each batch in its own transaction, then clears space roles in one final transaction.
 * The counters updated, errors and totalValidationErrors, plus the limit maxErrorsAllowed, are
 * shared by runInternal and the per-batch method. Once errors exceed the limit, the remaining work
 * stops.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.service.ClearWorkflowHistoryService;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowHistoryClearedEventImpl;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The request is refused while read-only access mode is on and needs a web sudo session; the task
 * below still checks read-only mode before each batch because it keeps running after the request.
 */
@ReadOnlyAccessBlocked
@WebSudoRequired
public class ClearWorkflowHistoryAction extends AbstractSpaceAction implements SpaceAware
{
    @ComponentImport
    private PageManager pageManager;

    @ComponentImport
    private TransactionalHostContextAccessor transactionalHostContextAccessor;
 

    
	@ComponentImport
    private LongRunningTaskManager longRunningTaskManager;
		
    @ComponentImport
	private EventPublisher eventPublisher;
	
    @ComponentImport
    private AccessModeService accessModeService;

	
	private ClearWorkflowHistoryService clearWorkflowHistoryService;

	/**
	 * Task id used by the UI to initialise the progress bar tracking the long
	 * running task
	 */
    private LongRunningTaskId longRunningTaskId;

    /**
     * Number of content ids handled per transaction; for example 250 ids give batches of 100, 100
     * and 50.
     */
    public static final int BATCH_SIZE = 100;

    private String docoUrl = "https://docs.vendor.example/doc/spaceclearhistory";

	
	/**
	 * Only renders the confirmation view; the work starts in doClearWorkflowHistory.
	 */
	public String clearWorkflowHistory() {
		return "success";
	}
	
	public String doClearWorkflowHistory() {
    	LongRunningTask task = new ClearWorkflowHistoryTask();
    	// The id is kept so the view can call getTaskId and follow the task's progress.
    	longRunningTaskId = longRunningTaskManager.startLongRunningTask(getAuthenticatedUser(), task);
    	// Send event
    	SpaceWorkflowHistoryClearedEventImpl event = new SpaceWorkflowHistoryClearedEventImpl(space);
    	eventPublisher.publish(event);
		return "success";
	}

    public void setClearWorkflowHistoryService(ClearWorkflowHistoryService clearWorkflowHistoryService)
    {
        this.clearWorkflowHistoryService = clearWorkflowHistoryService;
    }

   
    /**
     * Declared as an inner class so the task reads the enclosing action's space, managers and
     * services directly.
     */
    public class ClearWorkflowHistoryTask extends ConfluenceAbstractLongRunningTask 
	{

		/**
		 * Set through setErrorMessage when the error limit is passed and then copied into the
		 * progress status.
		 */
		private String errorMessage = null;

		/**
		 * Captured in the constructor, which runs on the request thread, so runInternal can run as
		 * the user who started the task.
		 */
		private String userName;

		/**
		 * Counts content processed without an exception, including content whose validations
		 * failed.
		 */
		private int updated = 0;
	  	private int errors = 0;
		private int totalValidationErrors = 0;
		/**
		 * Filled in by runInternal from the content count before any batch runs and read by
		 * clearPageWorkflowHistory.
		 */
		private int maxErrorsAllowed = 0;

		public ClearWorkflowHistoryTask() 
		{
        	userName = AuthenticatedUserThreadLocal.getUsername();
		}

		@Override
		protected void runInternal() 
		{
			// The user currently on the running thread is remembered so the finally block can put
			// it back.
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		  	ConfluenceUser user = userAccessor.getUserByName(userName);

			try 
			{
				// Service calls for each page then run with the requesting user's identity.
				AuthenticatedUserThreadLocal.set(user);
				List<Long> pagesAndBlogs = getPageAndBlogIds(getSpaceKey());

				// Ceiling division: 250 ids give 250/100 = 2, plus 1 for the remainder of 50, so 3
				// batches.
				int totalBatches = pagesAndBlogs.size()/BATCH_SIZE;

				totalBatches += pagesAndBlogs.size() % BATCH_SIZE > 0 ? 1 : 0;

				int currentBatch = 1;

				progress.setCurrentCount(0);
				progress.setTotalObjects(pagesAndBlogs.size());

				maxErrorsAllowed = getMaxNumberOfErrors(pagesAndBlogs.size());

				// An empty space runs no batch, still clears space roles and reports the "ok"
				// status with a count of 0.
				for(List<Long> pagesSubList : Lists.partition(pagesAndBlogs, BATCH_SIZE))
				{
					// Abort the task when read only access mode is enabled
					if(accessModeService.isReadOnlyAccessModeEnabled())
					{	
						// The exception is caught below, so the task ends marked as failed with
						// the message as its status.
						throw new ReadOnlyException(getText("com.brineren.readonlymode.long.running.task.error"));
					}

					// REQUIRED joins a transaction that is already running or else opens a new
					// one, so each batch normally commits on its own.
					transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED, 
							() -> clearPageWorkflowHistory(pagesSubList));

					// Stop the task once the error limit has been exceeded
					if (errors > maxErrorsAllowed)
					{
						// The failure status was already set inside the batch, so returning here
						// skips role cleanup and the final status; the finally block still
						// restores the user.
						return;
					}

					// Example: after batch 2 of 3 the percentage reflects two thirds.
					progress.setPercentage(currentBatch, totalBatches);

					if (log.isDebugEnabled())
					{
						log.debug("Batch " + currentBatch + " out of " + totalBatches + "successfully completed");
					}
					currentBatch++;
				}
				
				// Perform cleanup of space roles
				transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED, 
						() -> clearSpaceRoles(getSpaceKey()));
				
				// Complete process
				if (errors > 0 ) 
				{
					// Show Error
					progress.setStatus(getText("awp.space.clearHistory.completed.error", new Object[] { pagesAndBlogs.size(), errors }));
					if (log.isDebugEnabled()) { log.debug("Workflow Content Properties population task completed with errors"); } 
					progress.setCurrentCount(pagesAndBlogs.size());
					// Any exception, even one within the allowed limit, marks the run as not
					// completed successfully.
					progress.setCompletedSuccessfully(false);
				}
				else
				{
					// Validation failures alone still count as a successful run, only with a
					// different status message.
					if (totalValidationErrors > 0) 
					{
						// Completed with validation errors but no exceptions
						progress.setStatus(getText("awp.space.clearHistory.completed.validation", new Object[] { pagesAndBlogs.size(), totalValidationErrors }));
						if (log.isDebugEnabled()) { log.debug("Workflow Content Properties population task completed with " + totalValidationErrors +" validation errors"); } 

					}
					else
					{
						// All good
						progress.setStatus(getText("awp.space.clearHistory.completed.ok", new Object[] { pagesAndBlogs.size() }));
						if (log.isDebugEnabled()) { log.debug("Workflow Content Properties population task successfully completed"); } 
					}
					progress.setCurrentCount(pagesAndBlogs.size());
					progress.setCompletedSuccessfully(true);
				}
			   
			} 
			catch (Exception e) 
			{
				// Any exception, including the read-only abort, ends the task at 100 percent with
				// a failed status.
				progress.setPercentage(100);

				// With no exception message, a generic error status is used.
				if (e.getMessage() != null) 
				{
					progress.setStatus(getText("awp.space.clearHistory.status.error.exception", new Object[] { e.getMessage() }));
					if (log.isDebugEnabled()) { log.debug(getText("awp.space.clearHistory.status.error.exception", new Object[] { e.getMessage() })); } 
				}
				else 
				{
					progress.setStatus(getText("awp.space.clearHistory.status.error"));
					if (log.isDebugEnabled()) { log.debug(getText("awp.space.clearHistory.status.error")); }
				}
				progress.setCompletedSuccessfully(false);
				
			} 
			finally 
			{
				// Set the original logged in user 
				AuthenticatedUserThreadLocal.set(currentUser);
			}

		}
		
        /**
         * Get the ids of all pages and blog posts in the space.
         */
        private List<Long> getPageAndBlogIds(String spaceKey)
        {	
        	// Get all pages and blogposts
        	return getAllPages(spaceKey).stream()
            	    .map(EntityObject::getId)
                    .collect(Collectors.toList());
  
        }

		/**
		 * Clear the workflow history of each content (page or blog) in the batch and
		 * then delete the user messages of the contents that passed validation.
		 *
		 * Always returns true.
		 *
		 * @param batchPageIds
		 */
        private boolean clearPageWorkflowHistory(List<Long> batchPageIds)
        {
        	// Ids of content whose validations passed; only these have their user messages deleted
        	// after the loop.
        	List<String> successfullPagesAndBlogs = new ArrayList<String>();
            for(Long pageId : batchPageIds)
            {
            	AbstractPage page = pageManager.getAbstractPage(pageId);
            	// The count advances before the clear is tried, so content that fails is still
            	// counted in the progress.
            	progress.setCurrentCount(progress.getCurrentCount()+1);

                try
                {
                	// Clear workflow history for a page or blog post
                    boolean successfulValidations = clearWorkflowHistoryService.clearPageWorkflowHistory(page, true, false);
                     // A false result means validations failed; that content is counted and left
                     // out of the user message deletion.
                     if (!successfulValidations) {

                    	totalValidationErrors++;
                    	
                    }
         
                    else 
                    {
                    	successfullPagesAndBlogs.add(page.getIdAsString());
                    }
                    
                    updated++;
                }
                catch (Exception e) 
                {
                    // Errors are counted across all batches, not per batch.
                    errors++;
               	   log.error("There has been an error processing the page "+ pageId, e);
               	   
            	   // Going over the limit stops the rest of this batch and skips its user message
            	   // deletion. The outer loop then ends the task.
            	   if (errors > maxErrorsAllowed ) 
            	   {
               		   // Past the limit the loop breaks, so the rest of the batch is skipped and
               		   // the failure status stays in place.
               		   String error = getText("awp.space.clearHistory.error",
               			        new Object[] { errors, updated } );
               	       log.error(error);
               	       setErrorMessage(error);
               	       progress.setStatus(errorMessage);
               	       progress.setPercentage(100);
               	       progress.setCompletedSuccessfully(false);
               	       break;
            	   }
                }
                // For example, the status after the third item of 250 with one error reports 3 of
                // 250.
                progress.setStatus(getText("awp.space.clearHistory.status",
              			        new Object[] { progress.getCurrentCount(), 
                		   						progress.getTotal(), 
                		   						updated, errors }));
           
            }
            
            // Perform bulk delete of user messages
            if (errors <= maxErrorsAllowed) 
            {
            	// All user messages for the batch are deleted in one call, so a failure counts as
            	// one error however many pages it covers.
            	try 
	            {
	            	clearWorkflowHistoryService.clearUserMessages(successfullPagesAndBlogs);
	            } 
	            catch (Exception e) 
	            {
	            	errors++;
	   			    log.error("There has been an error deleting user messages ", e);
	   	   			if (errors > maxErrorsAllowed ) {
	   	   				String error = getText("awp.space.clearHistory.error",
	   	   						new Object[] { errors, updated } );
	   	   				log.error(error);
	   	   				setErrorMessage(error);
	   	   				progress.setStatus(errorMessage);
	   	   				progress.setPercentage(100);
	   	   				progress.setCompletedSuccessfully(false);
	   	   			}
	   			}
            }
            
            return true;
        }
        
        private boolean clearSpaceRoles(String spaceKey) {
        	return clearWorkflowHistoryService.clearSpaceRolesHistory(spaceKey);
        }
        
		/**
		 * Worked values: 30 pages give 20; 50 give 20; 51 give 5; 600 give 60; 2000 give 200,
		 * capped to 100.
		 */
		private int getMaxNumberOfErrors(int numberOfPages) 
		{
			int maxErrorsAllowed = 0;
			// 10% of the pages for more than 50 pages, otherwise 20, capped at 100
			
			if (numberOfPages > 50) 
			{
				maxErrorsAllowed = numberOfPages/10;

			}
			else
			{
				maxErrorsAllowed = 20; 
			}
			if (maxErrorsAllowed > 100) 
			{
				maxErrorsAllowed = 100;
			}
			
			return maxErrorsAllowed;

		}
		
	    /**
	     * @return The task name, human-readable
	     */
	    public String getName() {
        	// Shown by the task manager as the task's display name.
        	return getText("awp.space.clearHistory.title");
	    } 
	    
	    public void setErrorMessage(String errorMessage) {
	    	this.errorMessage = errorMessage;
	    }

	}
	
    /**
     * Returns an empty list when spaceKey is null; otherwise the lookup uses the action's space
     * field, not the key, and lists pages before blog posts.
     */
    private List<AbstractPage> getAllPages(String spaceKey) 
    {
		List<AbstractPage> pagesAndBlogs = new ArrayList<AbstractPage>();
    	
    	if (spaceKey != null) 
    	{
    		List<Page> pages = pageManager.getPages(space, true);
    		List<BlogPost> blogs =  pageManager.getBlogPosts(space, true);
    		pagesAndBlogs.addAll(pages);
    		pagesAndBlogs.addAll(blogs);
    
    	}

    	return pagesAndBlogs;
    	
    }
    

    
    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isPermitted()
    {
        // Access needs the base space action checks plus administer permission on either the whole
        // application or this space.
        return super.isPermitted() && (isConfluenceAdministrator()|| permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }
    
    public void setPageManager(final PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public SpaceManager getSpaceManager() 
    {
		  return spaceManager;
	  }

	  public void setSpaceManager(SpaceManager spaceManager) 
	  {
		  this.spaceManager = spaceManager;
	  }

	  public void setUserAccessor(final UserAccessor userAccessor)
	  {   
	      this.userAccessor = userAccessor;
	  }

    @Override
    public boolean isSpaceRequired()
    {
        // The action always works on one space, so a request without a space is rejected by the
        // base action.
        return true;
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }
    
    public void setTransactionalHostContextAccessor(TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * @param longRunningTaskManager The long running task manager.
     */
    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }
    
    /**
     * Expose the task id for the UI to consume.  This method will only be called if a
     * long running task was actually launched.
     *
     * @return The task id to track the task's progress
     */
    public String getTaskId()
    {
        // Valid only after doClearWorkflowHistory has set the id.
        return longRunningTaskId.toString();
    }


	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setAccessModeService(AccessModeService accessModeService)
	{
		this.accessModeService = accessModeService;
	}

	public String getDocoUrl() {
		return docoUrl;
	}
}
