/*
 * Refuses any request whose "pageId" parameter names a version of a page under a workflow,
 * answering 400 instead of passing it down the filter chain. The check runs before the chain, and
 * the chain is skipped whenever the response is already committed, so an error sent here ends the
 * request.
 */
package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreventVersionDeleteFilter implements Filter
{
    private static final Logger log = LoggerFactory.getLogger(PreventVersionDeleteFilter.class);

    private final PageManager pageManager;
    private final WorkflowAccessor workflowAccessor;

    public PreventVersionDeleteFilter(PageManager pageManager, WorkflowAccessor workflowAccessor)
    {
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
            ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // Requests without the parameter, or with it blank, skip the check and go straight to the
        // chain.
        String pageIdString = request.getParameter("pageId");
        if (StringUtils.isNotBlank(pageIdString))
        {
            AbstractPage historicalVersion = pageManager.getAbstractPage(Long.parseLong(pageIdString));
            if (historicalVersion != null)
            {
                // The workflow test is made against the latest version, not the version named in
                // the request, so deleting any old version of a page under workflow is refused.
                AbstractPage currentVersion = historicalVersion.getLatestVersion();
                if (currentVersion != null && workflowAccessor.hasWorkflowsOrApprovals(currentVersion, false))
                {
                    log.info("Preventing deletion of historic page: " + historicalVersion + " by user: " +
                             AuthenticatedUserThreadLocal.getUsername() + " because page has a workflow");
                    // The message goes out with status 400 through sendError, which commits the
                    // response.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                            "Cannot remove page version as page is subject to a workflow");
                }
            }
        }

        // Only this check keeps the chain from running after a refusal; without it the request
        // would go on to the chain with the error already sent.
        if (!response.isCommitted())
        {
            chain.doFilter(req, resp);
        }

    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }
}
