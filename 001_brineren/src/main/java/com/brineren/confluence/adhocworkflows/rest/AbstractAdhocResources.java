/*
 * Shared base for REST resources that report a page's workflow status and handle users and dates.
 * It gets a workflow handler, a user search manager and a bootstrap manager either from the plugin
 * container or from constructor arguments. Page status lookups become HTTP responses: 200 with the
 * status as body, or 204 when there is none. Helpers pick the workflow active for a label, test
 * admin rights, convert users to the REST model and format or parse dates. Dates are written in
 * one pattern and read in any of three.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAdhocResources extends AbstractRestResources {

    /**
     * Date-only base pattern; the two patterns below extend it with a time part, with and without
     * seconds.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATE_TIME_FORMAT = DATE_FORMAT + " HH:mm:ss";

    public static final String NO_SECONDS_DATE_TIME_FORMAT = DATE_FORMAT + " HH:mm";

    protected final WorkflowHandler workflowHandler;

    protected final UserSearchManager userSearchManager;

    protected final BootstrapManager bootstrapManager;

    /**
     * Looks up its own three components from the plugin container; the other constructor takes
     * every dependency explicitly and hands the shared ones to the parent.
     */
    public AbstractAdhocResources() {
        this.workflowHandler = PluginContainerManager.getComponent(WorkflowHandler.class);
        this.userSearchManager = PluginContainerManager.getComponent(UserSearchManager.class);
        this.bootstrapManager = PluginContainerManager.getComponent(BootstrapManager.class);
    }

    public AbstractAdhocResources(
            PageManager pageManager,
            PermissionManager permissionManager,
            WorkflowPermissionManager workflowPermissionManager,
            SpaceManager spaceManager,
            SpacePermissionManager spacePermissionManager,
            AccessModeService accessModeService,
            WorkflowsFeatureManager workflowsFeatureManager,
            WorkflowConfigurationManager workflowConfigurationManager,
            WorkflowHandler workflowHandler,
            UserSearchManager userSearchManager,
            BootstrapManager bootstrapManager,
            ComalaI18nBean comalaI18nBean ) {

        super(pageManager,
                permissionManager,
                workflowPermissionManager,
                spaceManager,
                spacePermissionManager,
                accessModeService,
                workflowsFeatureManager,
                workflowConfigurationManager,
                comalaI18nBean);

        this.workflowHandler = workflowHandler;
        this.userSearchManager = userSearchManager;
        this.bootstrapManager = bootstrapManager;
    }

    protected Response getStatus(AbstractPage page,  boolean publishedView) {
        // publishedView is passed straight to the handler; a null status becomes a 204 response.
        PageStatus pageStatus = workflowHandler.getPageStatus(page, publishedView, true);
        return makeResponse(pageStatus);
    }

    @Override
    protected Response getStatus(AbstractPage page,  Message errorMessage) {
        // Always reads with publishedView false. When an error message is given and the handler
        // returns no status, an empty status is made to carry it, so the client gets 200 with the
        // message instead of 204.
        PageStatus pageStatus = workflowHandler.getPageStatus(page, false, true);
        if (errorMessage != null) {
            if (pageStatus == null) {
                pageStatus = new PageStatus();
            }
            pageStatus.addMessage(errorMessage);
        }
        return makeResponse(pageStatus);
    }

    /**
     * Returns the first workflow in list order that is active for the label, so when two match the
     * earlier one wins. A null label or no match gives null.
     */
    protected Workflow getWorkflow(List<Workflow> workflows, String label) {
        if (label == null) {
            return null;
        }
        for (Workflow workflow: workflows) {
            if (workflow.isActiveForLabel(label)) {
                return workflow;
            }
        }
        return null;
    }


    private Response makeResponse(PageStatus pageStatus) {
        if (pageStatus != null) {
            return Response.ok(pageStatus).build();
        }
        return Response.noContent().build();
    }

    protected String getDeletedUserIcon(){
        // Prefixing the context path keeps the icon URL valid when the web app runs under a
        // sub-path: a context of "/wiki" gives "/wiki/images/icons/profilepics/default.svg".
        return bootstrapManager.getWebAppContextPath() + "/images/icons/profilepics/default.svg";
    }

    protected boolean canAdminWorkflow(AbstractPage page, User user) {
        // Application-wide administrators pass first. Otherwise space administration is checked,
        // so a page without a space can pass only the application-wide check.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION) ||
                (page.getSpace()!=null && permissionManager.hasPermission(user,Permission.ADMINISTER, page.getSpace()));
    }

    protected List<com.brineren.confluence.adhocworkflows.rest.model.User> makeInvolvedUsers(List<ConfluenceUser> involvedUsers) {
        // Keeps input order, with one model user per input user; a null list throws a
        // NullPointerException.
        List<com.brineren.confluence.adhocworkflows.rest.model.User> users = new ArrayList<>(involvedUsers.size());
        for (ConfluenceUser involvedUser : involvedUsers) {
            users.add(userSearchManager.makeUser(involvedUser, null));
        }
        return users;
    }

    protected String formatDate(Date date) {
        if (date != null) {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. Output
            // includes seconds and uses the JVM default time zone; a null date gives null.
            return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
        }
        return null;
    }

    protected Date parseDate(String dateString) throws WorkflowException {
        // Null, empty or whitespace-only input returns null without any parsing.
        if (StringUtils.isNotBlank(dateString)) {
            try {
                // Patterns are tried from most to least detailed. parse(String) accepts a matching
                // prefix and ignores the rest, so trying the date-only pattern first would accept
                // a full date-time and silently drop its time. Input with hours and minutes but no
                // seconds fails here and matches the next pattern; a date alone falls through to
                // the last.
                return new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateString);
            } catch (ParseException e) {
                try {
                    return new SimpleDateFormat(NO_SECONDS_DATE_TIME_FORMAT).parse(dateString);
                } catch (ParseException e2) {
                    try {
                        return new SimpleDateFormat(DATE_FORMAT).parse(dateString);
                    } catch (ParseException e3) {
                        // The underlying parse exceptions are discarded; only this message reaches
                        // the caller.
                        throw new WorkflowException("Unrecognized date time format");
                    }
                }
            }
        }
        return null;
    }
}
