/*
 * Manages workflow templates on top of the container manager, where a null space or space key
 * stands for the global scope. To add a template, its markup is rendered into a workflow,
 * validated and checked for a non-blank name. It is then checked against an existing template of
 * the same name in that scope before it is saved. Removing a global template also clears its links
 * to spaces and space labels in the linked-template manager. Global activation, deactivation and
 * copying first look the template up and do nothing when it is not found.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@SuppressWarnings( { "SpringJavaAutowiredMembersInspection", "unused" } )
@Component( "workflowTemplateManager" )
@ExportAsService
public class DefaultWorkflowTemplateManager implements WorkflowTemplateManager
{
    private static final Logger log = LoggerFactory.getLogger( DefaultWorkflowTemplateManager.class );

    private final WorkflowContainerManager workflowContainerManager;
    private final LinkedTemplateManager linkedTemplateManager;
    // Supplies the translated text for the duplicate-template error; the other user errors carry
    // message keys instead.
    private final ComalaI18nBean comalaI18nBean;

    public DefaultWorkflowTemplateManager( final WorkflowContainerManager workflowContainerManager,
                                           final LinkedTemplateManager linkedTemplateManager,
                                           final ComalaI18nBean comalaI18nBean ) {
        this.workflowContainerManager = workflowContainerManager;
        this.linkedTemplateManager = linkedTemplateManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates() {
        // getWorkflowTemplates() asks the container for available templates, while
        // getAllWorkflowTemplates() calls getWorkflowTemplates(null); both use the null scope but
        // different container methods.
        return convertWorkflowList( workflowContainerManager.getAvailableWorkflowTemplates( null ) );
    }

    public List<com.brineren.workflow.model.Workflow> getAllWorkflowTemplates() {
        return convertWorkflowList( workflowContainerManager.getWorkflowTemplates( null ) );
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflowTemplates( final Space space ) {
        // A null space is passed straight through to the container manager.
        return convertWorkflowList( workflowContainerManager.getWorkflowTemplates( space ) );
    }

    @Override
    public void addWorkflowTemplate( final Space space, final String workflowMarkup ) throws WorkflowException {
        final com.brineren.confluence.workflow.Workflow workflow = workflowContainerManager.renderWorkflow( workflowMarkup );
        addWorkflowTemplate( space, workflow );
    }

    public void addWorkflowTemplate( final Space space, final com.brineren.confluence.workflow.Workflow workflow ) throws WorkflowException {
        // validateWorkflow runs before getErrorMessage is read, so the markup check sees the
        // validation result. The checks run in order (markup errors, blank name, duplicate name),
        // and the first failure throws before anything is saved.
        workflow.validateWorkflow();
        if ( StringUtils.isNotBlank( workflow.getErrorMessage() ) ) {
            // Markup errors become a WorkflowUserException carrying a message key, with the
            // workflow's error text as its argument.
            throw new WorkflowUserException( "brineren.awp.designer.error.markup", workflow.getErrorMessage() );
        }

        if ( StringUtils.isBlank( workflow.getName() ) ) {
            throw new WorkflowUserException( "brineren.awp.designer.error.workflow.name.empty" );
        }

        // check workflow template already exists
        final com.brineren.confluence.workflow.Workflow existingTemplate = workflowContainerManager.getWorkflowTemplate( space != null ? space.getKey() : null, workflow.getName() );
        // A template with the same name in the same scope blocks the save. For example, adding
        // "Review" globally fails when a global "Review" already exists. Exceptions from this
        // lookup are not caught here and reach the caller.
        if ( existingTemplate != null ) {
            throw new WorkflowException( comalaI18nBean.getText( "cw.spaceadmin.addWorkflowAlreadyExist" ) );
        }

        workflowContainerManager.saveWorkflowTemplate( space != null ? space.getKey() : null, workflow, false, null );
    }

    @Override
    public void removeWorkflowTemplate( final Space space, final String workflowName ) {
        // A null space routes to the global removal with link cleanup; the space branch does no
        // link cleanup here.
        if ( space == null ) {
            removeGlobalWorkflowTemplate( workflowName );
        }
        else {
            workflowContainerManager.removeWorkflowTemplate( space.getKey(), workflowName );
        }
    }

    // Links are looked up by workflow name after the template itself is removed. Each linked space
    // key and then each linked space label is unlinked one at a time, so an exception partway
    // through leaves the remaining links in place.
    public void removeGlobalWorkflowTemplate( final String workflowName ) {

        // remove
        workflowContainerManager.removeWorkflowTemplate( null, workflowName );

        // clean up linked templates
        final List<String> linkedSpaceKeys = linkedTemplateManager.getLinkedSpaces( workflowName );
        for ( final String spaceKey : linkedSpaceKeys ) {
            linkedTemplateManager.removeTemplateLink( spaceKey, workflowName );
        }

        // also delete any linked labels
        final List<String> linkedSpaceLabels = linkedTemplateManager.getLinkedSpaceLabels( workflowName );
        for ( final String spaceLabel : linkedSpaceLabels ) {
            linkedTemplateManager.removeSpaceLabelLink( spaceLabel, workflowName );
        }

    }

    @Override
    public void activateGlobalTemplate( final String workflowName ) throws WorkflowException {
        // Both global toggles share toggleWorkflowActive with a fixed flag.
        toggleWorkflowActive( workflowName, true );
    }

    @Override
    public void deactivateGlobalTemplate( final String workflowName ) throws WorkflowException {
        toggleWorkflowActive( workflowName, false );
    }

    @Override
    public void copyGlobalTemplate( final String workflowName ) {
        com.brineren.confluence.workflow.Workflow workflow = null;
        try {
            workflow = workflowContainerManager.getWorkflowTemplate( null, workflowName );
        }
        catch ( final com.brineren.confluence.workflow.WorkflowException e ) {
            // The lookup failure is only logged at info level, which leaves workflow null so that
            // the copy below is skipped.
            log.info( "global workflow template not found: " + workflowName );
        }

        if ( workflow != null ) {
            // The copy is requested in the null, global scope.
            workflowContainerManager.copyWorkflowTemplate( null, workflow );
        }
    }

    // A lookup failure and a missing template are both silent no-ops. A found template that
    // carries an error message aborts with a WorkflowException holding that message before
    // setGlobalWorkflowActive runs, and activation is then set by name rather than on the loaded
    // object.
    protected void toggleWorkflowActive( final String workflowName, final boolean active ) throws WorkflowException {
        com.brineren.confluence.workflow.Workflow workflow = null;
        try {
            workflow = workflowContainerManager.getWorkflowTemplate( null, workflowName );
        }
        catch ( final com.brineren.confluence.workflow.WorkflowException e ) {
            log.info( "global workflow template not found: " + workflowName );
        }

        if ( workflow != null ) {
            if ( StringUtils.isNotBlank( workflow.getErrorMessage() ) ) {
                throw new WorkflowException( workflow.getErrorMessage() );
            }

            workflowContainerManager.setGlobalWorkflowActive( null, workflowName, active );
        }
    }

    protected List<com.brineren.workflow.model.Workflow> convertWorkflowList( final List<com.brineren.confluence.workflow.Workflow> list ) {
        // Returns a new ArrayList copy, so callers can change it without touching the container's
        // list; a null list throws NullPointerException.
        return new ArrayList<com.brineren.workflow.model.Workflow>( list );
    }

}
