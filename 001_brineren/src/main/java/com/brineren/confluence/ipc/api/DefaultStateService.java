/*
 * Serves the public workflow state API over the plugin's own state components. The three read
 * methods only check that the content is a page or blog post and then delegate to StateAccessor,
 * turning anything else, null included, into null or an empty list. setState does not change any
 * state itself. It builds a SetStateTask, hands it to the host's long running task manager, and
 * returns the task id at once, so the space's content changes later as the task runs.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.task.SetStateTask;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bean "stateService", exported as an OSGi service. It reads the states of pages and blog posts
 * through StateAccessor; other content has no workflow state, so it gets null or an empty list.
 * Setting the state of a space's content runs SetStateTask as a long running task.
 */
@SuppressWarnings( { "SpringJavaAutowiredMembersInspection", "unused" } )
@Component( "stateService" )
@ExportAsService
public class DefaultStateService implements StateService
{
    private static final Logger log = LoggerFactory.getLogger( DefaultStateService.class );

    // Only stateAccessor and longRunningTaskManager are used directly. All the other fields are
    // held to be passed to each new SetStateTask.
    private final StateAccessor stateAccessor;
    private final StateManager stateManager;
    private final ApprovalManager approvalManager;
    private final WorkflowAccessor workflowAccessor;
    private final ComalaI18nBean comalaI18nBean;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final EventPublisher eventPublisher;
    private final SpaceManager spaceManager;
    private final TransactionTemplate transactionTemplate;
    private final AccessModeService accessModeService;
    private final DarkFeatureManager darkFeatureManager;
    private final LongRunningTaskManager longRunningTaskManager;

    // Parameters marked @ComponentImport come from the host application. The others are this
    // plugin's own beans.
    public DefaultStateService( final StateAccessor stateAccessor,
                                final StateManager stateManager,
                                final ApprovalManager approvalManager,
                                final WorkflowAccessor workflowAccessor,
                                final ComalaI18nBean comalaI18nBean,
                                @ComponentImport final PageManager pageManager,
                                @ComponentImport final UserAccessor userAccessor,
                                @ComponentImport final EventPublisher eventPublisher,
                                @ComponentImport final SpaceManager spaceManager,
                                @ComponentImport final TransactionTemplate transactionTemplate,
                                @ComponentImport final AccessModeService accessModeService,
                                @ComponentImport final DarkFeatureManager darkFeatureManager,
                                @ComponentImport final LongRunningTaskManager longRunningTaskManager ) {
        this.stateAccessor = stateAccessor;
        this.stateManager = stateManager;
        this.approvalManager = approvalManager;
        this.workflowAccessor = workflowAccessor;
        this.comalaI18nBean = comalaI18nBean;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.accessModeService = accessModeService;
        this.darkFeatureManager = darkFeatureManager;
        this.longRunningTaskManager = longRunningTaskManager;
    }

    @Override
    public State getCurrentState( final ContentEntityObject content ) {
        // A null argument also fails the instanceof check, so it returns null instead of throwing.
        if ( !( content instanceof AbstractPage ) ) {
            return null;
        }
        return stateAccessor.getLatestState( (AbstractPage) content );
    }

    @Override
    public State getPublishedState( final ContentEntityObject content ) {
        if ( !( content instanceof AbstractPage ) ) {
            return null;
        }
        // The published state is the latest final state, which can be older than the current state
        // returned above.
        return stateAccessor.getLatestFinalState( (AbstractPage) content );
    }

    @Override
    public List<PageState> getStates( final ContentEntityObject content ) {
        if ( !( content instanceof AbstractPage ) ) {
            return Collections.emptyList();
        }
        final List<PageState> states = stateAccessor.getPageStates( (AbstractPage) content );
        // A null result from the accessor becomes an empty list, so callers can iterate without a
        // null check.
        return states != null ? states : Collections.<PageState>emptyList();
    }

    @Override
    public LongRunningTaskId setState( final String workflowName, final String stateName, final boolean override, final String spaceKey ) {
        // The task records the current user when it is built and runs as that user.
        final SetStateTask task = new SetStateTask( pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor,
                stateAccessor, spaceManager, transactionTemplate, workflowName, override, stateName, spaceKey,
                accessModeService, darkFeatureManager, comalaI18nBean );
        // The guard skips building the message string when debug logging is off.
        if ( log.isDebugEnabled() ) {
            log.debug( "starting state initialisation of space " + spaceKey + " to state " + stateName + " (workflow: " + workflowName + ", override: " + override + ")" );
        }
        // The task is registered under the user making this call. The returned id is the only
        // handle for following its progress.
        return longRunningTaskManager.startLongRunningTask( AuthenticatedUserThreadLocal.get(), task );
    }
}
