/*
 * Reacts to page state transitions by looking up the workflows for the event and the workflow
 * state that matches the new page state. Every Exception and Error thrown along the way is caught
 * and logged, so a failure here is never rethrown to whoever published the transition.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalStateListener extends WorkflowsListener {

  private static final Logger log = LoggerFactory.getLogger(FinalStateListener.class);

  private WorkflowAccessor workflowAccessor;

  public FinalStateListener(@ComponentImport EventPublisher eventPublisher, WorkflowAccessor workflowAccessor) {
    super(eventPublisher);
    this.workflowAccessor = workflowAccessor;

  }

  @EventListener
  public void handleEvent(StateTransitionEvent event) {
    try {
      // The event is cast to ConfluenceEvent and passed with a null first argument. If the cast
      // fails, the generic catch below logs it.
      PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(null, (ConfluenceEvent) event);
      // Content without workflows ends the handler with nothing logged.
      if (null == pageWorkflows) return;
      PageState newState = event.getState();
      AbstractPage content = (AbstractPage) event.getContent();
      // The name taken from the new PageState selects the matching workflow state.
      pageWorkflows.getState(newState.getState());
    } catch (WorkflowException e) {
      // Logged at error level with the stack trace, whatever the debug setting.
      log.error(e.getMessage(), e);
    } catch (Exception | Error e) {
      // Because Error is caught as well as Exception, even JVM errors raised here are logged and
      // not rethrown.
      log.error(e.getMessage(), e);
    }
  }

}
