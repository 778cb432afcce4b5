/*
 * Listens for events delivered as plain Properties and acts only on those whose _emitter property
 * equals the emitter constant. For a match it splits the comma-separated categories property. For
 * each category, it links every template name registered for that label to the space named by
 * spaceKey, through LinkedTemplateManager.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Listener that waits for Junovi's Blueprint Creator events. 
 * When event is detected, it creates a link between the categories provided on the event and the created space.
 * 
 */
@Component
public class SpaceCreatedFromJunoviBlueprintListener extends WorkflowsListener
{
  protected final LinkedTemplateManager linkedTemplateManager;
  private final String BPC_EVENT_EMITTER = "net.junovi.confluence.blueprint-creator.SpaceFromBlueprintCreated"; 
  
  public SpaceCreatedFromJunoviBlueprintListener(
      @ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager) {
    super(eventPublisher);
    this.linkedTemplateManager = linkedTemplateManager;
  }
  
  @EventListener
  public void handlePossibleBlueprintCreatorEvent(Properties properties)
  {
	  // Every Properties object published on the event bus reaches this method, so this check
	  // filters out unrelated ones. A missing _emitter simply fails the equals test.
	  if(BPC_EVENT_EMITTER.equals(properties.getProperty("_emitter"))) {
		  handleBlueprintCreatorEvent(properties);
	  }
  }
  
  public void handleBlueprintCreatorEvent(Properties properties)
  {
	  String categoryList = properties.getProperty("categories");
	  String spaceKey = properties.getProperty("spaceKey");
	  // Only the whole string is trimmed, not each part. So " a, b " yields "a" and " b", and " b"
	  // is looked up with its leading space.
	  String[] categories = categoryList.trim().split(",");
	  
	  // An empty or blank categories value splits into a single empty string, which this check
	  // treats as having no categories.
	  if(categories.length > 0 && categories[0].length() > 0) 
	  {
		  
		  for (String cat : categories) {
			  List<String> workflowNames = linkedTemplateManager.getLinkedLabelTemplateNames(cat);

			  // A template linked to several of the listed categories gets one addTemplateLink
			  // call per category.
			  for (String workflowName : workflowNames)
			  {
				  linkedTemplateManager.addTemplateLink(spaceKey, workflowName);
	      
			  }
		  
		  }
		  
	  }
	 
  } 
  
}
