/*
 * Web action that refreshes every data extractor content property of a single page by passing that
 * page to DataExtractorManager.updateAllContentProperties. When that call reports failure, the
 * action sets an error message on the page for the authenticated user through PageMessageManager
 * and logs the failure. The action returns "success" in every case, including a missing page or a
 * failed update. The outcome is therefore visible only through the page message and the logs.
 * Running it requires edit permission on the page, and both managers are supplied through setters
 * before execute is called.
 */
package com.brineren.confluence.dataextractor.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Updates all data extractor content properties of the current page
 */

@ReadOnlyAccessBlocked
public class PopulateDataExtractorInPageAction extends AbstractPageAction {
	private static final Logger log = LoggerFactory.getLogger(PopulateDataExtractorInPageAction.class);

	private DataExtractorManager dataExtractorManager;
	private PageMessageManager pageMessageManager;

	@Override
	public String execute() {

	    AbstractPage page = getPage();
	    
		if(log.isDebugEnabled())
		{
			log.debug("Starting populateDataExtractorInPageAction");
		}

		if(page != null)
		{
			if(log.isDebugEnabled())
			{
				log.debug("Populating page with URL: " + page.getUrlPath());
			}			

            // A false result means at least one property write was rejected; the action does not
            // retry.
            boolean success = dataExtractorManager.updateAllContentProperties(page);

           if(!success) {
			    // The message carries the error style parameter and the number 30L as passed here.
			    // Its recipient is the user returned by AuthenticatedUserThreadLocal for the
			    // current request thread.
			    pageMessageManager.setMessage(page, "Validation Failed", AuthenticatedUserThreadLocal.get(), 
				"Some properties failed to be updated because the create/delete actions were not valid, please check server logs for further details.",
				Message.MacroParamStyle.ERROR.param, 30L);
                
                log.error("Validation failed while populating the properties");
           }
		}
		else
		{
			log.error("Page not found for PopulateDataExtractorInPageAction");
		}

		if(log.isDebugEnabled())
		{
			log.debug("PopulateDataExtractorInPageAction successfully finished");
		}

		// The same result is returned whether the update succeeded, failed or had no page, so any
		// result mapping always takes the success path.
		return "success";

	}

	  /**
     * Permitted with edit permission on the page
     * 
     * @return whether the user may edit the page
     */
   @Override
   public boolean isPermitted()
   {
      return permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage());
   }
   
   public String getId() {
   		return this.getPage().getIdAsString();
   }

	public void setDataExtractorManager(DataExtractorManager dataExtractorManager)
	{
		this.dataExtractorManager = dataExtractorManager;
	}

	public void setPageMessageManager(PageMessageManager pageMessageManager) 
	{
		this.pageMessageManager = pageMessageManager;
	}
}
