/*
 * Exposes workflow operations as an exported service by handing each call to one of the plugin's
 * managers. Page workflows go through the adhoc manager, space production workflows through the
 * container manager, and the deprecated template calls through the template manager. Both
 * loadWorkflow variants first render the markup into a Workflow with the container manager and
 * then save it. The single-workflow lookups and getActiveWorkflows turn lookup exceptions into
 * null or an empty list instead of throwing. The list results are copied into new lists typed as
 * the model interface.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.workflow.PageSectionsManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@SuppressWarnings({"SpringJavaAutowiredMembersInspection", "unused"})
@Component( "workflowService" )
@ExportAsService
public class DefaultWorkflowService extends AbstractAdhocService implements WorkflowService
{
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final AdhocWorkflowManager adhocWorkflowManager;
    // Injected through the qualifier "workflowTemplateManager", the component name of
    // DefaultWorkflowTemplateManager; only the deprecated template methods use it.
    private final WorkflowTemplateManager workflowTemplateManager;
    private final PageSectionsManager pageSectionsManager;

    public DefaultWorkflowService( @ComponentImport final UserAccessor userAccessor,
                                   final WorkflowAccessor workflowAccessor,
                                   final StateManager stateManager,
                                   final WorkflowConfigurationManager workflowConfigurationManager,
                                   final WorkflowContainerManager workflowContainerManager,
                                   final AdhocWorkflowManager adhocWorkflowManager,
                                   @Qualifier( "workflowTemplateManager" ) final WorkflowTemplateManager workflowTemplateManager,
                                   final PageSectionsManager pageSectionsManager ) {

        // userAccessor, workflowAccessor and stateManager are handed to the superclass, and
        // workflowAccessor is later used below as the inherited member.
        super( userAccessor, workflowAccessor, stateManager );

        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowContainerManager = workflowContainerManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowTemplateManager = workflowTemplateManager;
        this.pageSectionsManager = pageSectionsManager;
    }

    @Override
    public String getVersion() {
        // Calls getConfiguration() on every request and returns the version held there.
        return workflowConfigurationManager.getConfiguration().getVersion();
    }

    @Override
    public Workflow loadWorkflow( final ContentEntityObject content, final String workflowMarkup ) throws WorkflowException {
        @SuppressWarnings( "UnnecessaryLocalVariable" )
        final AbstractPage page = (AbstractPage) content;
        final Workflow workflow = workflowContainerManager.renderWorkflow( workflowMarkup );
        // The result is whatever savePageWorkflow returns rather than the rendered object, unlike
        // the space variant below.
        return adhocWorkflowManager.savePageWorkflow( page, workflow, true );
    }

    @Override
    public Workflow loadWorkflow( final Space space, final String workflowMarkup ) throws WorkflowException {
        final Workflow workflow = workflowContainerManager.renderWorkflow( workflowMarkup );
        // Stores the rendered workflow as a production workflow under the space key, with an empty
        // string as the third argument, and returns the rendered object itself.
        workflowContainerManager.saveProductionWorkflow( space.getKey(), workflow, "" );
        return workflow;
    }

    @Override
    public void removeWorkflow( final ContentEntityObject content ) {
        @SuppressWarnings( "UnnecessaryLocalVariable" )
        final AbstractPage page = (AbstractPage) content;
        adhocWorkflowManager.removeWorkflow( page );
    }

    @Override
    public void removeWorkflow( final Space space, final String workflowName ) {
        workflowContainerManager.removeProductionWorkflow( space.getKey(), workflowName );
    }

    @Override
    public Workflow getWorkflow( final ContentEntityObject content ) {
        try {
            @SuppressWarnings( "UnnecessaryLocalVariable" )
            final AbstractPage page = (AbstractPage) content;
            // A WorkflowException from the page lookup is swallowed and reported as null, so a
            // null result may mean the lookup failed.
            return adhocWorkflowManager.getPageWorkflow( page );
        }
        catch ( final WorkflowException e ) {
            return null;
        }
    }

    @Override
    public void activateSpaceWorkflow( final Space space, final String workflowName ) {
        // Activation and deactivation both go through activateSpaceWorkflow below and differ only
        // in the flag.
        activateSpaceWorkflow( true, space.getKey(), workflowName );
    }

    @Override
    public void deactivateSpaceWorflow( final Space space, final String workflowName ) {
        activateSpaceWorkflow( false, space.getKey(), workflowName );
    }

    @Override
    public Workflow getWorkflow( final Space space, final String workflowName ) {
        try {
            // As with the page lookup, a failed production lookup comes back as null.
            return workflowContainerManager.getProductionWorkflow( space.getKey(), workflowName );
        }
        catch ( final WorkflowException e ) {
            return null;
        }
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflows( final Space space ) {
        // Unlike the single lookups, nothing is caught here, so errors from
        // getAllProductionWorkflows reach the caller.
        return convertWorkflowList( workflowContainerManager.getAllProductionWorkflows( space.getKey() ) );
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getActiveWorkflows( final ContentEntityObject content ) {
        try {
            // A null PageWorkflows and a lookup exception both fall through to the empty list
            // below. That empty list is immutable, while a non-empty result is a new ArrayList.
            final PageWorkflows pageWorkflows = workflowAccessor.getWorkflows( (AbstractPage) content );
            if ( pageWorkflows != null ) {
                return convertWorkflowList( pageWorkflows.getWorkflows() );
            }
        }
        catch ( final com.brineren.confluence.workflow.WorkflowException e ) {
            // do nothing
        }

        return Collections.emptyList();
    }

    @Override
    @Deprecated
    public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates() {
        return workflowTemplateManager.getWorkflowTemplates();
    }

    @Override
    @Deprecated
    public void addWorkflowTemplate( final Space space, final String workflowMarkup ) throws WorkflowException {
        workflowTemplateManager.addWorkflowTemplate( space, workflowMarkup );
    }

    @Override
    @Deprecated
    public void removeWorkflowTemplate( final Space space, final String workflowName ) {
        workflowTemplateManager.removeWorkflowTemplate( space, workflowName );
    }

    @Override
    @Deprecated
    public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates( final Space space ) {
        return workflowTemplateManager.getWorkflowTemplates( space );
    }

    // Loads the space's production workflow by name, sets its active flag and saves it back. When
    // the workflow is missing or the lookup throws, nothing is saved and no error reaches the
    // caller.
    protected void activateSpaceWorkflow( final boolean activate, final String spaceKey, final String workflowName ) {
        try {
            final Workflow workflow = workflowContainerManager.getProductionWorkflow( spaceKey, workflowName );
            if ( workflow != null ) {
                workflow.setActive( activate );
                workflowContainerManager.saveProductionWorkflow( spaceKey, workflow, null );
            }
        }
        catch ( final com.brineren.confluence.workflow.WorkflowException e ) {
            // do nothing
        }
    }

    // Copies each element into a new ArrayList typed as the model interface, which compiles only
    // because the confluence Workflow is a subtype of it. A null list throws NullPointerException
    // in the loop.
    protected List<com.brineren.workflow.model.Workflow> convertWorkflowList( final List<Workflow> list ) {
        final List<com.brineren.workflow.model.Workflow> workflowList = new ArrayList<com.brineren.workflow.model.Workflow>();
        for ( final Workflow workflow : list ) {
            workflowList.add( workflow );
        }
        return workflowList;
    }

    @Override
    public String getCustomThemeWorkflowHtml( final ContentEntityObject content ) {
        // Always returns an empty string and never reads content.
        return "";
    }

    @Override
    public Map<String, String> getWorkflowHtmlElements( final ContentEntityObject content ) {
        return getWorkflowHtmlElements( content, false );
    }

    @Override
    public Map<String, String> getWorkflowHtmlElements( final ContentEntityObject content, final boolean publishedVersion ) {
        // The returned map always holds exactly three keys (header, footer and menu), and menu is
        // always empty.
        final Map<String, String> htmlMap = new HashMap<String, String>( 5 );

        // find the workflows
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( (AbstractPage) content.getLatestVersion() );
        // Workflows are looked up on content.getLatestVersion(), so passing an older version still
        // yields the latest version's sections. publishedVersion only affects renderPageSections.
        if ( pageWorkflows != null ) {
            final PageSectionsManager.PageSections pageSections = pageSectionsManager.renderPageSections( pageWorkflows, null, publishedVersion );
            htmlMap.put( "header", pageSections.getHeader() );
            htmlMap.put( "footer", pageSections.getFooter() );
        }
        else {
            // Without workflows, header and footer are still present as empty strings, so callers
            // can read both keys unconditionally.
            htmlMap.put( "header", "" );
            htmlMap.put( "footer", "" );
        }
        htmlMap.put( "menu", "" );

        return htmlMap;
    }

}
