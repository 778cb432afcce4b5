package com.brineren.confluence.workflow.filters;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowPagePermissionSetter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group all permission changes done during the request and commit them only
 * once, at the end of the filter chain.
 */
public class DeferredContentPermissionFilter implements Filter
{

    private static final Logger log = LoggerFactory.getLogger(DeferredContentPermissionFilter.class);

    private static final String ADD_PERMISSIONS_KEY = "com.brineren.workflow.permissions.additions";

    private static final String SET_PERMISSIONS_KEY = "com.brineren.workflow.permissions.sets";

    private WorkflowPagePermissionSetter workflowPagePermissionSetter;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException
    {
        // The chain runs first, so every permission change queued by actions during this request
        // is collected before any of them is applied.
        chain.doFilter(request, response);
        try
        {
            // Queued additions are applied before the full permission sets.
            @SuppressWarnings("unchecked")
            Map<ContentEntityObject, ContentPermissionChangesSet> additions = (Map<ContentEntityObject, ContentPermissionChangesSet>) request
                    .getAttribute(ADD_PERMISSIONS_KEY);
            if (additions != null)
            {
                for (ContentPermissionChangesSet additionsSet : additions.values())
                {
                    addContentPermissions(additionsSet);
                }
            }
            @SuppressWarnings("unchecked")
            Map<ContentEntityObject, ContentPermissionChangesSet> changes = (Map<ContentEntityObject, ContentPermissionChangesSet>) request
                    .getAttribute(SET_PERMISSIONS_KEY);
            if (changes != null)
            {
                for (ContentPermissionChangesSet changesSet : changes.values())
                {
                    setContentPermissions(changesSet);
                }
            }
        }
        catch (Exception e)
        {
            // The response has already been produced by the chain, so a failure here is only
            // logged and never reaches the client.
            log.error("", e);
        }
    }

    /**
     * Run addContentPermission for each element in the given permission
     * additions set
     */
    private void addContentPermissions(ContentPermissionChangesSet additions)
    {
        ContentEntityObject ceo = additions.getCeo();
        for (ContentPermission contentPermission : additions)
        {
            workflowPagePermissionSetter.addContentPermission(contentPermission, ceo);
        }
    }

    /**
     * Apply all elements of the given permission changes set at once
     */
    private void setContentPermissions(ContentPermissionChangesSet changesSet)
    {
        ContentEntityObject ceo = changesSet.getCeo();
        // The setter takes a list, so the set's current elements are copied into a new one.
        workflowPagePermissionSetter.setContentPermissions(Lists.newArrayList(changesSet), ceo);
    }

    /**
     * Duplicate equal permissions collapse into one entry. The set keeps the content object passed
     * when it was created; one set is kept per content object in the request.
     */
    public static class ContentPermissionChangesSet extends HashSet<ContentPermission>
    {
        private ContentEntityObject ceo;

        public ContentPermissionChangesSet(ContentEntityObject ceo)
        {
            this.ceo = ceo;
        }

        public ContentEntityObject getCeo()
        {
            return ceo;
        }
    }

    @Override
    public void destroy()
    {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // The setter is looked up once, at init, and shared by all requests.
        workflowPagePermissionSetter = PluginContainerManager.getComponent(WorkflowPagePermissionSetter.class);
    }

    /**
     * Add a permission "addition" to the current set of permission changes to
     * do in this request
     * 
     * @param permission
     *            A content permission to add
     * @param ceo
     *            The content object to associate the permission with
     */
    public static void addContentPermissionAddition(ContentPermission permission, ContentEntityObject ceo)
    {
        // This needs a current Struts request. The sets live in a request attribute, so queued
        // changes last only for this request.
        ContentPermissionChangesSet additions = getRequestChangesSet(ADD_PERMISSIONS_KEY, ceo);
        additions.add(permission);
    }

    /**
     * Add a set of permission "changes" to the current set of permission changes
     * to do in this request
     * 
     * @param permissionChanges
     *            The list of content permission changes to add
     * @param ceo
     *            The object to which the content permissions are to be added
     */
    public static void addContentPermissionChanges(List<ContentPermission> permissionChanges, ContentEntityObject ceo)
    {
        ContentPermissionChangesSet existingChanges = getRequestChangesSet(SET_PERMISSIONS_KEY, ceo);
        // Changes from several calls for the same object in one request are merged and applied
        // together at the end of the chain.
        existingChanges.addAll(permissionChanges);
    }

    /**
     * The set queued under the request attribute for the content object, made on first use; the
     * attribute keeps one set per content object, in the order they were first queued.
     */
    @SuppressWarnings("unchecked")
    private static ContentPermissionChangesSet getRequestChangesSet(String attribute, ContentEntityObject ceo)
    {
        Map<ContentEntityObject, ContentPermissionChangesSet> sets = (Map<ContentEntityObject, ContentPermissionChangesSet>) ServletActionContext.getRequest()
                .getAttribute(attribute);
        if (sets == null)
        {
            sets = new LinkedHashMap<ContentEntityObject, ContentPermissionChangesSet>();
            ServletActionContext.getRequest().setAttribute(attribute, sets);
        }
        return sets.computeIfAbsent(ceo, ContentPermissionChangesSet::new);
    }

}
