package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.Map;

/**
 * Public API for other plugins: load, read and remove the workflows of content and spaces.
 * Content is a page or blog post.
 */
public interface WorkflowService
{
    /**
     * @return Version of the workflows app
     */
    String getVersion();

    /**
     * Sets the workflow given in markup as the content's own workflow.
     */
    Workflow loadWorkflow(ContentEntityObject content, String workflowMarkup) throws WorkflowException;

    /**
     * Adds the workflow given in markup to the space's workflows.
     */
    Workflow loadWorkflow(Space space, String workflowMarkup) throws WorkflowException;

    void removeWorkflow(ContentEntityObject content);

    void removeWorkflow(Space space, String workflowName);

    /**
     * @return The content's own workflow, or null
     */
    Workflow getWorkflow(ContentEntityObject content);

    /**
     * @return The named space workflow, or null
     */
    Workflow getWorkflow(Space space, String workflowName);

    void activateSpaceWorkflow(Space space, String workflowName);

    void deactivateSpaceWorflow(Space space, String workflowName);

    List<Workflow> getWorkflows(Space space);

    /**
     * @return The workflows that apply to the content; never null
     */
    List<Workflow> getActiveWorkflows(ContentEntityObject content);

    /**
     * @deprecated use {@link com.brineren.workflow.template.WorkflowTemplateManager}
     */
    @Deprecated
    List<Workflow> getWorkflowTemplates();

    /**
     * @deprecated use {@link com.brineren.workflow.template.WorkflowTemplateManager}
     */
    @Deprecated
    List<Workflow> getWorkflowTemplates(Space space);

    /**
     * @deprecated use {@link com.brineren.workflow.template.WorkflowTemplateManager}
     */
    @Deprecated
    void addWorkflowTemplate(Space space, String workflowMarkup) throws WorkflowException;

    /**
     * @deprecated use {@link com.brineren.workflow.template.WorkflowTemplateManager}
     */
    @Deprecated
    void removeWorkflowTemplate(Space space, String workflowName);

    String getCustomThemeWorkflowHtml(ContentEntityObject content);

    /**
     * @return The workflow's "header", "footer" and "menu" html of the content
     */
    Map<String, String> getWorkflowHtmlElements(ContentEntityObject content);

    /**
     * @return The workflow's "header", "footer" and "menu" html of the content, for the published
     *         or the draft view
     */
    Map<String, String> getWorkflowHtmlElements(ContentEntityObject content, boolean publishedVersion);
}
