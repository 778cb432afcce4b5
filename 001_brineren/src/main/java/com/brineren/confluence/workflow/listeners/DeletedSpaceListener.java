/*
 * Removes a deleted space's template links. On SpaceRemoveEvent it reads the space's linked
 * template names from LinkedTemplateManager and removes the link for each name, keyed by the space
 * key.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DeletedSpaceListener extends WorkflowsListener {

  protected final LinkedTemplateManager linkedTemplateManager;


  public DeletedSpaceListener(@ComponentImport EventPublisher eventPublisher, LinkedTemplateManager linkedTemplateManager) {
    super(eventPublisher);
    this.linkedTemplateManager = linkedTemplateManager;
  }

  /**
   * When a Space gets deleted, the template links of the space will also be removed.
   *
   * @param event space remove event
   */
  @EventListener
  public void spaceRemoveEvent(SpaceRemoveEvent event) {
    // Runs only when the event has a source. The space key is read from the event's space, both
    // for the lookup and for each removal.
    if (event.getSource() != null) {
      List<String> templates = linkedTemplateManager.getLinkedTemplateNames(event.getSpace().getKey());
      // Each link is removed by a separate call, so an empty list does nothing.
      for (String templateName : templates) {
        linkedTemplateManager.removeTemplateLink(event.getSpace().getKey(), templateName);
      }
    }
  }

}
