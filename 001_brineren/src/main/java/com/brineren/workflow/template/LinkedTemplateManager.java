package com.brineren.workflow.template;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

import java.util.List;

/**
 * Links between global workflow templates and the spaces (or space labels) they apply to.
 */
public interface LinkedTemplateManager
{
    void addTemplateLink(String spaceKey, String templateName);

    void removeTemplateLink(String spaceKey, String templateName);

    /**
     * @return Names of the templates linked to the space
     */
    List<String> getLinkedTemplateNames(String spaceKey);

    /**
     * @return The templates linked to the space
     */
    List<Workflow> getLinkedTemplates(String spaceKey);

    /**
     * @return Keys of the spaces the template is linked to
     */
    List<String> getLinkedSpaces(String templateName);

    /**
     * @return The existing spaces the template is linked to
     */
    List<Space> getLinkedSpacesList(String templateName);

    void removeSpaceLabelLink(String label, String templateName);

    /**
     * @return Space labels the template is linked to
     */
    List<String> getLinkedSpaceLabels(String templateName);

    /**
     * @return Names of the templates linked to the space label
     */
    List<String> getLinkedLabelTemplateNames(String label);
}
