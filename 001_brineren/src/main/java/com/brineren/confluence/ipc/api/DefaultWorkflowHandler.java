/*
 * Builds the PageStatus that describes a page's or blog post's workflow for the page view and for
 * REST callers. getPageStatus resolves the latest version, loads its workflows and reads the
 * current user from the thread-local. It then picks the state to show, published or current, and
 * fills the status through setCommon, setExpiration, setAlternateView and makeTasks. Workflows
 * without states stop early with a status that has no state. The handler keeps only its injected
 * collaborators, so every call works from the page and user it is given.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.tasks.model.TaskOperations;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bean "workflowHandler", exported as an OSGi service. It describes the workflow status of a page
 * or blog post for the page view (its web panel) and for the REST resources.
 */
@SuppressWarnings( { "SpringJavaAutowiredMembersInspection", "unused" } )
@Component( "workflowHandler" )
@ExportAsService
public class DefaultWorkflowHandler implements WorkflowHandler
{
    private static final Logger log = LoggerFactory.getLogger( DefaultWorkflowHandler.class );

    /**
     * The workflow markup parameter that shows the progress tracker of the states.
     */
    private static final String PARAM_PROGRESS_TRACKER = "progresstracker";

    /**
     * The request parameter of the page view that shows the draft (see ViewPageAction.setDraft).
     */
    private static final String PARAM_DRAFT = "draft";

    /**
     * The action of the released (published) view; the same as ReleasedViewPageAction.NAME.
     */
    private static final String RELEASED_VIEW_ACTION = "releaseview";

    // Fallback pattern for setExpiration when Confluence's configured date-time format is blank:
    // abbreviated month, two-digit day, four-digit year and 24-hour time.
    private static final String DEFAULT_DATE_TIME_FORMAT = "MMM dd, yyyy HH:mm";

    // Collaborators are set once in the constructor and never reassigned; the viewing user is read
    // per call, not stored here.
    private final WorkflowAccessor workflowAccessor;
    private final StateAccessor stateAccessor;
    private final PageTaskManager pageTaskManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    // The four @ComponentImport parameters are Confluence host services imported into the plugin's
    // container; the other parameters are the plugin's own beans.
    public DefaultWorkflowHandler( final WorkflowAccessor workflowAccessor,
                                   final StateAccessor stateAccessor,
                                   final PageTaskManager pageTaskManager,
                                   final WorkflowContainerManager workflowContainerManager,
                                   final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                   final WorkflowPermissionManager workflowPermissionManager,
                                   final DocumentActivityUpgradeService documentActivityUpgradeService,
                                   @ComponentImport final PermissionManager permissionManager,
                                   @ComponentImport final UserAccessor userAccessor,
                                   @ComponentImport final FormatSettingsManager formatSettingsManager,
                                   @ComponentImport final LocaleManager localeManager ) {
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.pageTaskManager = pageTaskManager;
        this.workflowContainerManager = workflowContainerManager;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    /**
     * The status of the state shown: in the published view the latest published (final) state, if
     * the page has one; otherwise the current state, or the initial state for a page that has none
     * yet. The alternate view points from the draft to the published version and back, when they
     * differ. Workflows without states (a read confirmation only) give a status without a state.
     */
    @Override
    public PageStatus getPageStatus( final AbstractPage page, final boolean publishedView, final boolean forRest ) {
        // A null page yields null rather than an empty status, so callers must treat null as "no
        // status".
        if ( page == null ) {
            return null;
        }
        // Workflows, permissions and states are all read from the latest version, and the page
        // itself is used when it reports no latest version.
        final AbstractPage latest = page.getLatestVersion() != null ? page.getLatestVersion() : page;
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( latest );
        // Having no workflows at all gives null, unlike a workflow without states, which still
        // gives a status below.
        if ( pageWorkflows == null ) {
            return null;
        }

        // The user is null for anonymous viewers; canEdit is then false without asking the
        // permission manager.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        final ValueStore valueStore = pageWorkflows.getValueStore();
        final boolean admin = valueStore.canAdminWorkflow( user );
        final boolean canEdit = user != null && permissionManager.hasPermission( user, Permission.EDIT, latest );
        final int userSearchMinCharacters = workflowAdvancedConfigurationManager.getUserSearchMinCharacters();
        final boolean showDocumentActivity = documentActivityUpgradeService.isSpaceStatusUpgradeSuccess( latest );

        final StatesContainer statesContainer = pageWorkflows.getStatesContainer();
        final Workflow workflow = pageWorkflows.getFirstWorkflowWithStates();
        // Without a states container or a workflow with states, the status has no state name,
        // finalState false and the caller's publishedView flag, because there is no published
        // state to switch to.
        if ( statesContainer == null || workflow == null ) {
            final PageStatus status = new PageStatus( null, false, userSearchMinCharacters, showDocumentActivity );
            setCommon( status, pageWorkflows, latest, user, admin, publishedView );
            return status;
        }

        final PageState current = valueStore.getPageState();
        final PageState published = stateAccessor.getLatestFinalState( latest );
        // The published view falls back to the current state when no final state was ever reached;
        // showPublished is then false and is what setCommon records. Example: publishedView true
        // and published null gives shown = current and a status with publishedView false.
        final boolean showPublished = publishedView && published != null;
        final PageState shown = showPublished ? published : current;
        final State shownState = statesContainer.getState( shown );

        // The recorded page state's name and published flag win; the state definition supplies
        // them only when there is no page state.
        final String stateName = shown != null ? shown.getName() : ( shownState != null ? shownState.getName() : null );
        final boolean finalState = shown != null ? shown.isPublished() : shownState != null && shownState.isFinalState();

        final PageStatus status = new PageStatus( stateName, finalState, userSearchMinCharacters, showDocumentActivity );
        setCommon( status, pageWorkflows, latest, user, admin, showPublished );

        status.setHasFinalState( statesContainer.isRequiresFinalApproval() );
        status.setHideStates( workflow.isHideStates() );
        status.setDisplayProgressTracker( isFlag( workflow.getProperties(), PARAM_PROGRESS_TRACKER ) );
        status.setUpdatePageStatus( pageWorkflows.isUpdateStatus() );
        // State names in the order getVisibleStates returns them.
        status.setOrderedWorkflowStates( getStateNames( statesContainer.getVisibleStates() ) );

        if ( shown != null ) {
            // Values stored on the page state take precedence; defaultIfBlank falls back to the
            // definition's value when the stored one is null, empty or whitespace.
            status.setStateDescription( StringUtils.defaultIfBlank( shown.getDescription(), shownState != null ? shownState.getDescription() : null ) );
            status.setStateColour( StringUtils.defaultIfBlank( shown.getColour(), shownState != null ? shownState.getColour() : null ) );
            status.setStateComment( shown.getComment() );
            status.setVersionsCompleted( shown.isVersionsCompleted() );
            status.setTaskable( shown.isTaskable() );
            status.setPageAssignable( shown.isAssignable() );
            status.setAssignee( shown.getLastAssignment() != null ? shown.getLastAssignment().getAssignee() : null );
            // The count of uncompleted tasks is also used by the actionable test below.
            status.setActiveTasks( countActiveTasks( shown ) );
            // The due date can only be changed by an editor or workflow admin, and setExpiration
            // also requires the state to allow it.
            setExpiration( status, shown, shownState, canEdit || admin );
        } else if ( shownState != null ) {
            status.setStateDescription( shownState.getDescription() );
            status.setStateColour( shownState.getColour() );
            status.setVersionsCompleted( shownState.isVersionsCompleted() );
            status.setTaskable( shownState.isTaskable() );
            status.setPageAssignable( shownState.isAssignable() );
        }

        // Published details are filled in the draft view too, so both the current and the
        // published state can be shown.
        if ( published != null ) {
            status.setPublishedStateName( published.getName() );
            State publishedState = statesContainer.getState( published );
            status.setPublishedStateDescription( StringUtils.defaultIfBlank( published.getDescription(), publishedState != null ? publishedState.getDescription() : null ) );
            status.setPublishedStateColour( StringUtils.defaultIfBlank( published.getColour(), publishedState != null ? publishedState.getColour() : null ) );
            setAlternateView( status, latest, current, published, showPublished );
        }

        // Only the live (non-published) view is actionable, and only for an editor or admin, when
        // the state has approvals for the page, visible state selections, or open tasks. Example:
        // an editor, a state with no approvals and hidden selections, but 2 open tasks gives true.
        status.setActionable( !showPublished && ( canEdit || admin ) && shownState != null
                && ( !shownState.getApprovals( latest ).isEmpty()
                || ( !shownState.isHideSelection() && !shownState.getStateSelections().isEmpty() )
                || status.getActiveTasks() > 0 ) );

        // Tasks are built only for REST, only in the live view and only when the page has a
        // current state.
        if ( forRest && !showPublished && current != null ) {
            status.setTasks( makeTasks( latest, pageWorkflows, admin, canEdit ) );
        }
        return status;
    }

    /**
     * The markup of the workflow that the space offers for page approvals.
     */
    @Override
    public String getDefaultApprovalWorkflowMarkup( final String spaceKey ) {
        return workflowContainerManager.getDefaultApprovalWorkflowMarkup( spaceKey );
    }

    // Fields every status gets, with or without states; activity visibility comes from the
    // draft-view permission on the latest page.
    private void setCommon( final PageStatus status, final PageWorkflows pageWorkflows, final AbstractPage page, final ConfluenceUser user,
                            final boolean admin, final boolean publishedView ) {
        status.setPublishedView( publishedView );
        status.setAdhoc( pageWorkflows.isPageWorkflow() );
        status.setAdmin( admin );
        status.setActivityVisible( workflowPermissionManager.canViewDrafts( page, user ) );
    }

    /**
     * The draft view points to the published version when the page has moved on from it; the
     * published view points back to the draft when it differs.
     */
    private void setAlternateView( final PageStatus status, final AbstractPage page, final PageState current, final PageState published,
                                   final boolean showPublished ) {
        // No alternate view when there is no current state or when current and published share an
        // id, so the page sits in its published state.
        if ( current == null || current.getId() == published.getId() ) {
            return;
        }
        if ( showPublished ) {
            status.setAlternateViewStateName( current.getName() );
            final String path = page.getUrlPath();
            // Adds draft=true with "?" or "&" depending on whether the path already has a query.
            // Example: "/display/KEY/Title" becomes "/display/KEY/Title?draft=true", and
            // "/pages/viewpage.action?pageId=5" gets "&draft=true".
            status.setAlternateViewUrl( path + ( path.contains( "?" ) ? "&" : "?" ) + PARAM_DRAFT + "=true" );
        } else {
            status.setAlternateViewStateName( published.getName() );
            status.setAlternateViewUrl( makeReleasedUrlPath( page ) );
        }
    }

    /**
     * The path of the released view, as ViewPageAction.makePrettyReleasedUrlPath builds it: pages
     * under "/display/" get "/display/public/", which the released path converter forwards to the
     * released action; other content uses the action with the page id.
     */
    private String makeReleasedUrlPath( final AbstractPage page ) {
        final String path = page.getUrlPath();
        // Blog posts, and any path not under "/display/", always take the action form.
        if ( !( page instanceof BlogPost ) && path != null && path.startsWith( "/display/" ) ) {
            // replaceAll takes a regex, but "/display/" has no special characters. Example:
            // "/display/KEY/Title" becomes "/display/public/KEY/Title".
            return path.replaceAll( "/display/", "/display/public/" );
        }
        // Example: page id 42 gives "/pages/releaseview.action?pageId=42".
        return "/pages/" + RELEASED_VIEW_ACTION + ".action?pageId=" + page.getIdAsString();
    }

    /**
     * The due date of the state, shown in the Confluence date and time format and given as
     * "yyyy-MM-dd HH:mm" for editing; it may be changed when the state allows it and the user may
     * edit.
     */
    private void setExpiration( final PageStatus status, final PageState shown, final State shownState, final boolean canChange ) {
        // Without a due date, every expiration field of the status stays unset.
        final Date expiration = shown.getExpirationDate();
        if ( expiration == null ) {
            return;
        }
        String pattern = formatSettingsManager.getDateTimeFormat();
        if ( StringUtils.isBlank( pattern ) ) {
            pattern = DEFAULT_DATE_TIME_FORMAT;
        }
        // A new SimpleDateFormat is built on each call because its instances are not thread-safe;
        // the locale comes from TimerUtils with the locale manager.
        status.setExpirationDate( new SimpleDateFormat( pattern, TimerUtils.getLocale( localeManager ) ).format( expiration ) );
        status.setExpirationDateValue( TimerUtils.DEFAULT_FORMAT.print( new DateTime( expiration ) ) );
        // Compared with the time the status is built, so a due date one minute in the past already
        // marks the state expired.
        status.setExpired( expiration.before( new Date() ) );
        status.setChangeExpirationDate( canChange && shownState != null && shownState.isChangeDueDate() );
    }

    /**
     * The tasks of the current state with the actions the user may take on each: complete when the
     * task rules allow it, assign for those who may edit.
     */
    private List<com.brineren.confluence.adhoctasks.rest.model.Task> makeTasks( final AbstractPage page, final PageWorkflows pageWorkflows,
                                                                             final boolean admin, final boolean canEdit ) {
        final List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks = new ArrayList<>();
        // Passes the workflow's strict-tasks setting and the admin flag to the task manager, which
        // decides which tasks come back.
        final PageTasks pageTasks = pageTaskManager.getPageTasks( page, true, pageWorkflows.isStrictTasks(), admin );
        // Returns an empty list, never null, when there are no page tasks.
        if ( pageTasks == null || pageTasks.get() == null ) {
            return tasks;
        }
        for ( final PageTask pageTask : pageTasks.get() ) {
            final com.brineren.confluence.adhoctasks.rest.model.Task task = new com.brineren.confluence.adhoctasks.rest.model.Task(
                    pageTask.getActivityId(), pageTask.getName(), makeUser( pageTask.getAssignee() ), pageTask.isCompleted() );
            task.setComment( pageTask.getComment() );
            if ( pageTask.getDueDate() != null ) {
                // Due dates use the same TimerUtils format as the state's expiration value.
                task.setDueDate( TimerUtils.DEFAULT_FORMAT.print( new DateTime( pageTask.getDueDate() ) ) );
            }
            // Only COMPLETE (when the task allows completion) and ASSIGN (for editors or admins)
            // become actions; other operations are dropped, so a task can end up with no actions.
            for ( final TaskOperations operation : pageTask.getOperations() ) {
                if ( operation == TaskOperations.COMPLETE && pageTask.canComplete() ) {
                    task.addAction( com.brineren.confluence.adhoctasks.rest.model.Task.Action.COMPLETE );
                } else if ( operation == TaskOperations.ASSIGN && ( canEdit || admin ) ) {
                    task.addAction( com.brineren.confluence.adhoctasks.rest.model.Task.Action.ASSIGN );
                }
            }
            tasks.add( task );
        }
        return tasks;
    }

    // A blank name means no assignee. An unknown user, or one with a blank full name, is shown by
    // the user name; the other two User fields stay null.
    private User makeUser( final String userName ) {
        if ( StringUtils.isBlank( userName ) ) {
            return null;
        }
        final ConfluenceUser user = userAccessor.getUserByName( userName );
        final String fullName = user != null && StringUtils.isNotBlank( user.getFullName() ) ? user.getFullName() : userName;
        return new User( userName, null, fullName, null );
    }

    // Example: three tasks with one completed gives 2.
    private int countActiveTasks( final PageState pageState ) {
        int active = 0;
        for ( final PageTask task : pageState.getTasks() ) {
            if ( !task.isCompleted() ) {
                active++;
            }
        }
        return active;
    }

    private List<String> getStateNames( final List<State> states ) {
        final List<String> names = new ArrayList<>( states.size() );
        for ( final State state : states ) {
            names.add( state.getName() );
        }
        return names;
    }

    // The value is trimmed and parsed case-insensitively, so " TRUE " gives true, while "yes", a
    // missing key or null properties give false.
    private boolean isFlag( final Map<String, String> properties, final String name ) {
        if ( properties == null ) {
            return false;
        }
        final String value = properties.get( name );
        return value != null && Boolean.parseBoolean( value.trim() );
    }
}
