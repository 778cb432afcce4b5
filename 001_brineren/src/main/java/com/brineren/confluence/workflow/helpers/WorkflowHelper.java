package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.xwork2.ActionContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow helper; its rendering methods return empty markup.
 */
public class WorkflowHelper extends ConfluenceActionSupport
{
    private final static Logger log = LoggerFactory.getLogger(WorkflowHelper.class);

    private static final long serialVersionUID = -5519454432385377565L;

	public static final String APPROVAL_ID_PARAM = "approvalId";

	@HtmlSafe
	public String include(AbstractPage page)
	{
            return include(page, null);
	}

	@HtmlSafe
	public String pageStatus(AbstractPage page, String siteRoot)
	{
		return "";
	}
	
	@HtmlSafe
	public String pageStatus(AbstractPage page, String siteRoot, boolean releasedView)
	{
		return "";
	}
	
	@HtmlSafe
	public String include(AbstractPage page, String mode)
	{
		return include(page, mode, false, false);
	}
	
	@HtmlSafe
	public String include(AbstractPage page, String mode, boolean hideApprovals, boolean hideMessages)
	{
		// Every include overload ends here, so all of them emit empty markup.
		return "";
	}

    /**
     * Tries to find the given parameters:
     *  - approvalId
     * @return the value of the parameter, or 0 if it does not exist or is invalid
     */
    public static int getApprovalIdFromActionParams() {
        // look up the approvalId from the current request attributes
        if (ActionContext.getContext() == null || ActionContext.getContext().getContextMap() == null || ActionContext.getContext().getParameters() == null)
            return 0;

        // The value is read from request attributes. The guard above only checks that an action
        // context with parameters exists.
        String value = (String) ServletActionContext.getRequest().getAttribute(APPROVAL_ID_PARAM);
        // A missing or blank attribute yields 0, so 0 means no approval id.
        if (!StringUtils.isNotBlank(value))
            return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            // A non-numeric or out-of-range value is logged, and the method falls through to 0.
            log.error("Invalid approval id " + value);
        }
        return 0;
    }
}
