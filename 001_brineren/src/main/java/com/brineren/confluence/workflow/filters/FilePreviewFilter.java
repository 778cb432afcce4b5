package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Filter is applied to a chain of Filters that work in succession to handle requests to the server. The intent is
 * to replace file content (restrict access to content) when a user having permission to <b>view</b> a page that contains
 * files views the published version of the page.
 */
public class FilePreviewFilter implements Filter
{
    private static final Logger log = LoggerFactory.getLogger(FilePreviewFilter.class);

    private final AttachmentManager attachmentManager;
    private final PageManager pageManager;
    private final WorkflowAccessor workflowAccessor;

    /**
     * This is matched against the Referer header, not the request URI. matches() must cover the
     * whole string, hence the leading and trailing ".*".
     */
    public static final Pattern PUBLISHED_VIEW_URL_PATTERN = Pattern.compile(".*display/public.*|.*releaseview\\.action.*");

    /**
     * Request URLs matching this pattern are never blocked, even when coming from a published view.
     */
    public static final Pattern HIDDEN_ATTACHMENT_REQUEST_URL_PATTERN = Pattern.compile(".*/rest/files/1.0/files/content/\\d+$");

    /**
     * Used to refer to a URL that will give us the ID of the attachment we want IF it exists
     */
    public static final Pattern ATTACHMENT_REQUEST_URL_PATTERN_VERSIONS = Pattern.compile(".*/rest/files/1.0/files/.*/versions.*");

    public FilePreviewFilter(AttachmentManager attachmentManager, PageManager pageManager, WorkflowAccessor workflowAccessor)
    {
        this.attachmentManager = attachmentManager;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public void destroy() { }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // nothing
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
            ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        boolean doFilter = true;

        if (isPublishedView(request)){
            // we are on a published view
            if (ATTACHMENT_REQUEST_URL_PATTERN_VERSIONS.matcher(request.getRequestURI()).matches()){
                Attachment attachment = getAttachmentFromAttachmentVersionsRequest(request);
                if(isAttachmentDefinedInPageWithFinalState(attachment)){
                    // return an empty json
                    doFilter = false;
                }
            }else{
                // stop anything else
                doFilter = false;
            }
        }

        if (doFilter){
            chain.doFilter(req, resp);
        } else {
            // The chain is not called here; the response is written directly.
            emptyResults(request, response);
        }
    }

    /**
     * We only want to block file preview boxes on the "final" page<br>
     * <b>NOT</b> on the page where the attachments have been created.
     * <b>NOTE:</b> We do this by checking to see if the User has used a URL that leads to a final page
     * (releaseview.action or /display/public/)
     *
     * @return whether the call matches the rule that html is in released view or public view
     */
    private boolean isPublishedView(HttpServletRequest req){
        String referer = req.getHeader("referer");
        String requestUri = req.getRequestURI();
        // Without a Referer header, a request is never treated as coming from a published view.
        return referer != null && PUBLISHED_VIEW_URL_PATTERN.matcher(referer).matches() //prevent normal page view
               && !HIDDEN_ATTACHMENT_REQUEST_URL_PATTERN.matcher(requestUri).matches();
    }


    private Attachment getAttachmentFromAttachmentVersionsRequest(HttpServletRequest req){
        Attachment attachment = null;
        // This is the URL from the call: {@link ATTACHMENT_REQUEST_URL_PATTERN_VERSIONS}
        String requestURI = req.getRequestURI();
        // The lazy group takes the text between "1.0/files/" and the next "/versions". For
        // example, ".../rest/files/1.0/files/123/versions" gives "123".
        Matcher m = Pattern.compile(Pattern.quote("1.0/files/") + "(.*?)" + Pattern.quote("/versions")).matcher(requestURI);
        if (m.find()) {
            // This is the attachment id part of the URL we want to extract
            String stringAttachmentId = m.group(1);
            long attachmentId = Long.parseLong(stringAttachmentId);
            // An id of 0 skips the lookup and yields null, which never blocks the request.
            attachment = attachmentId == 0 ? null : attachmentManager.getAttachment(attachmentId);
        }
        return attachment;
    }

    private boolean isAttachmentDefinedInPageWithFinalState(Attachment attachment)
    {
        // This stays false when there is no attachment, no workflow or approval, or a
        // WorkflowException. In each case the request passes through.
        boolean isAttachmentDefinedInPageWithFinalState = false;
        if (attachment != null)
        {
            AbstractPage page = pageManager.getAbstractPage(attachment.getContainer().getId());
            if (workflowAccessor.hasWorkflowsOrApprovals(page))
            {
                try
                {
                    PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
                    // Only the first workflow that has states is consulted.
                    isAttachmentDefinedInPageWithFinalState = pageWorkflows.getFirstWorkflowWithStates().hasFinalState();
                }
                catch (WorkflowException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return isAttachmentDefinedInPageWithFinalState;
    }


    private void emptyResults(HttpServletRequest request, HttpServletResponse response)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Blocking file preview request on published page: " +request.getRequestURL() + "     query params: " +request.getQueryString());
        }
        // return empty response. Set to HttpStatus 200 in order to work with REST calls
        response.setStatus(HttpServletResponse.SC_OK);
        // Status 200 with an empty "results" array lets REST callers see an empty list instead of
        // an error.
        String emptyResults = "{\"results\":[]}";
        PrintWriter writer = null;
        try
        {
            writer = response.getWriter();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        writer.write("{\"results\":[]}");
        writer.flush();
        writer.close();
    }
}
