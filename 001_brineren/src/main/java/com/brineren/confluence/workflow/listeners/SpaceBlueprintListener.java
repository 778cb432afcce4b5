/*
 * Links workflow templates to a space created from a space blueprint. The blueprint's category is
 * used as a label, and every template name linked to that label is fetched from
 * LinkedTemplateManager. Each of those templates is then linked to the new space's key.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SpaceBlueprintListener extends WorkflowsListener
{
  protected final LinkedTemplateManager linkedTemplateManager;
    
  public SpaceBlueprintListener(
      @ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager) {
    super(eventPublisher);
    this.linkedTemplateManager = linkedTemplateManager;
  }

  @EventListener
  public void SpaceBlueprintCreated(SpaceBlueprintCreateEvent event)
  {
    //links workflows based on categories
    if (event.getSource() != null)
    {
      // The category string is used as the label exactly as it is, without splitting, so each
      // blueprint gives a single label lookup.
      String spaceLabel = event.getSpaceBlueprint().getCategory();

      List<String> workflowNames = linkedTemplateManager.getLinkedLabelTemplateNames(spaceLabel);

      // One addTemplateLink call is made per template name, so a category with no linked templates
      // adds nothing.
      for (String workflowName : workflowNames)
      {
    	  linkedTemplateManager.addTemplateLink(event.getSpace().getKey(), workflowName);
      }
    }
  }
}
