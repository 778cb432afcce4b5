/*
 * Keeps a page's latest approval checks in step with new page content. Both handle methods follow
 * the same path: read the latest checks through ApprovalAccessor, stop if there are none, then ask
 * WorkflowConfigurationManager whether the page's space resets approvals on update. If it does
 * not, each check gets the new page version or attachment list and is saved through
 * ApprovalManager one at a time. If it does, one ApprovalsResetEvent carrying the page's latest
 * state is published instead, and no check is changed here.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.ApprovalsResetEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This handler updates approvals that are attached to pages when updates occur which result in new page versions.
 *
 */
@Component
public class ApprovalPersistanceHandler {
  
  private static final Logger log = LoggerFactory.getLogger(ApprovalPersistanceHandler.class);

  protected final ApprovalAccessor approvalAccessor;
  protected final StateAccessor stateAccessor;
  protected final ApprovalManager approvalManager;
  protected final WorkflowConfigurationManager workflowConfigurationManager;
  protected final AttachmentManager attachmentManager;
  protected final EventPublisher eventPublisher;
  
  public ApprovalPersistanceHandler(ApprovalManager approvalManager, ApprovalAccessor approvalAccessor, StateAccessor stateAccessor, WorkflowConfigurationManager workflowConfigurationManager, @ComponentImport AttachmentManager attachmentManager, @ComponentImport EventPublisher eventPublisher)
  {
    this.approvalAccessor = approvalAccessor;
    this.stateAccessor = stateAccessor;
    this.approvalManager = approvalManager;
    this.workflowConfigurationManager = workflowConfigurationManager;
    this.attachmentManager = attachmentManager;
    this.eventPublisher = eventPublisher;
  }

  /**
   * Called for a page edit. The event content is cast to AbstractPage, so any other kind of
   * content makes this method throw a ClassCastException.
   */
  public void handle(PageUpdateEvent event) {
    
    AbstractPage page = (AbstractPage) event.getContent();

    List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecks(page);
    
    if (CollectionUtils.isEmpty(approvalChecks))
    {
      //page does not have approvals on it -> just return
      return;
    }

    // The reset setting is read per space key, so pages in different spaces can take different
    // branches for the same kind of edit.
    if (!workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey())) {

      for (ApprovalCheck approvalCheck : approvalChecks) {

        if (log.isDebugEnabled())
          log.debug("Updating page version, approval: " + approvalCheck.getName() + " page: " + page.getId() + " oldVersion: " + approvalCheck.getVersion() + " newVersion: " + page.getVersion());

        //set page version
        approvalCheck.setVersion(page.getVersion());
        // Each check is saved on its own. A WorkflowException is logged and the loop goes on, so
        // one failed save still leaves the other checks updated, and the failed check's in-memory
        // version has already been changed.
        try {
          approvalManager.updateApprovalCheck(page, approvalCheck);
        } catch (WorkflowException e) {
          log.error("Error trying to update page version on approval.  Page: " + page + " approval: " + approvalCheck, e);
        }

      }

    } else {

      // In the reset branch the checks are not touched here. The published event carries the page
      // and its latest state from StateAccessor.
      eventPublisher.publish(new ApprovalsResetEvent(page, stateAccessor.getLatestState(page)));
    }

  }

  /**
   * Handles workflow attachment events but ignores WorkflowAttachmentChangedEvent. A trash
   * publishes both a remove and a changed event, so it updates the checks only once.
   */
  public void handle(WorkflowAttachmentEvent event) {

    if (!(event instanceof WorkflowAttachmentChangedEvent)) { // attachment changed events are skipped

      AbstractPage page = (AbstractPage) event.getContent();

      List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecks(page);

      if (CollectionUtils.isEmpty(approvalChecks))  //page does not have approvals on it -> just return
        return;

      if (!workflowConfigurationManager.isPageUpdateApprovalReset(page.getSpaceKey())) {

        // The checks store the page's full set of latest attachment versions, not just the one
        // named in the event.
        List<Attachment> latestAttachments = attachmentManager.getLatestVersionsOfAttachments(page);

        // For a removal, the event's attachment is taken out of the list by equality. The stored
        // list then leaves it out whether or not the manager's result still contained it.
        if (event instanceof WorkflowAttachmentRemoveEvent)
          latestAttachments.remove(event.getAttachment());

        for (ApprovalCheck approvalCheck : approvalChecks) {
          if (log.isDebugEnabled()) {
            log.debug("Updating checked attachments, approval: " + approvalCheck.getName() + " page: " + page.getId() +
                    " oldAttachments: " + Arrays.asList(approvalCheck.getAttachments()) +
                    " newAttachments: " + latestAttachments);
          }

          // The same list object is handed to every check in the loop.
          approvalCheck.setAttachments(latestAttachments);
          // As with page updates, a failed save is logged and the remaining checks are still
          // processed.
          try {
            approvalManager.updateApprovalCheck(page, approvalCheck);
          } catch (WorkflowException e) {
            log.error("Error trying to update page attachments on approval.  Page: " + page + " approval: " + approvalCheck, e);
          }
        }

      } else {

        eventPublisher.publish(new ApprovalsResetEvent(page, stateAccessor.getLatestState(page)));
      }
    }
  }

}
