package com.brineren.confluence.adhoc.dao;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

/**
 * Storage of workflow markup: a page's own workflow (a text content property of the page), the
 * workflow templates of a space or of the whole site, the production workflows of a space, their
 * backups, the links of global templates to spaces and to space labels, and the version counters
 * that tell caches when stored workflows changed. A null space key means the global scope.
 */
public interface AdhocWorkflowDao {

    /**
     * @return the markup of the page's own workflow, or null
     */
    String getWorkflowBody(AbstractPage page);

    void setWorkflowBody(AbstractPage page, String workflowBody);

    void removeWorkflowBody(AbstractPage page);

    /**
     * @return the markup of the template of that name in the space (global when spaceKey is null), or null
     */
    String getWorkflowTemplateBody(String spaceKey, String templateName);

    void setWorkflowTemplateBody(String spaceKey, String templateName, String workflowBody);

    void removeWorkflowTemplateBody(String spaceKey, String templateName);

    /**
     * @return the names of the templates of the space (global when spaceKey is null), sorted
     */
    List<String> getWorkflowTemplateNames(String spaceKey);

    /**
     * @return the markup of the space's production workflow of that name, or null
     */
    String getProductionWorkflowBody(String spaceKey, String workflowName);

    void setProductionWorkflowBody(String spaceKey, String workflowName, String workflowBody);

    void removeProductionWorkflowBody(String spaceKey, String workflowName);

    /**
     * @return the names of the space's production workflows, sorted
     */
    List<String> getProductionWorkflowNames(String spaceKey);

    /**
     * @param production whether the backup is of a production workflow or of a template
     * @return the markup kept under that backup name, or null
     */
    String getWorkflowBackupBody(String spaceKey, String backupName, boolean production);

    void setWorkflowBackupBody(String spaceKey, String backupName, boolean production, String workflowBody);

    void setLinkedTemplate(String spaceKey, String templateName);

    void unlinkTemplate(String spaceKey, String templateName);

    /**
     * @return the names of the global templates linked to the space, in link order
     */
    List<String> getLinkedTemplates(String spaceKey);

    /**
     * @return the keys of the spaces the global template is linked to, in link order
     */
    List<String> getLinkedSpaces(String templateName);

    void setSpaceLabelLink(String label, String templateName);

    void unlinkSpaceLabel(String label, String templateName);

    /**
     * @return the space labels the global template is linked to
     */
    List<String> getLinkedLabels(String templateName);

    /**
     * @return the global templates linked to the space label
     */
    List<String> getLinkedLabelTemplates(String label);

    /**
     * @param spaceKey the space, or null for the count of every change anywhere
     * @return how many times stored workflows changed; 0 before the first change
     */
    int getProductionWorkflowsVersion(String spaceKey);

    /**
     * Counts a change of the space's stored workflows (null: of a global template); the global
     * count moves with every change.
     */
    void incrementProductionWorkflowsVersion(String spaceKey);

    /**
     * @param spaceKey the space, or null for whether the global template is enabled at all
     * @return whether the global template is enabled (in that space); true unless disabled
     */
    boolean isGlobalTemplateActive(String spaceKey, String templateName);

    void setGlobalTemplateActive(String spaceKey, String templateName, boolean active);

    /**
     * @return the stored status of the sample workflow (a SampleWorkflowStatusEnum name), or null
     */
    String getSampleWorkflowStatus(String workflowName);

    void setSampleWorkflowStatus(String workflowName, String status);

    /**
     * @return the plugin build for which the sample workflows were registered, or null
     */
    String getSampleWorkflowsRegistration();

    void setSampleWorkflowsRegistration(String build);
}
