/*
 * Checks a label name taken from the macro parameters, resolves it through the render context's
 * value store, and passes the parsed label and the current page to the subclass's doLabelAction.
 * The name is checked for characters the label parser rejects twice: before resolution, so a bad
 * literal fails at view time, and after it, for the resolved value. Outside execute mode nothing
 * beyond that first check runs and the output is empty. During execution every failure is logged
 * to the render context instead of being thrown. Subclasses can queue the same label change for a
 * page's direct children through the queued job manager.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowLabelledActionModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLabelMacro extends AbstractActionMacro {
  @ComponentImport
  protected LabelManager labelManager;

  // Label actions on child pages are queued as jobs instead of being applied directly.
  private QueuedJobManager queuedJobManager;

  public abstract void doLabelAction(Label label, AbstractPage page, boolean applytoChildren) throws WorkflowException;

  public static final String PARAM_0 = "0"; // default param - the label

  public static final String PARAM_LABELNAME = "label"; // same as 0

  public static final String PARAM_CHILDREN = "children"; // also apply the label action to the children of the page

  @Override
  public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
    // The unnamed parameter "0" wins; "label" is read only when "0" is blank.
    String labelName = (String) parameters.get(PARAM_0);

    if (!StringUtils.isNotBlank(labelName)) {
      labelName = (String) parameters.get(PARAM_LABELNAME);
    }

    if (!StringUtils.isNotBlank(labelName)) {
      throw new MacroException("must define a label");
    }

    // Only the exact string "true" turns this on; "TRUE", "yes" or a missing parameter all leave
    // it false.
    boolean children = Boolean.TRUE.toString().equals(parameters.get(PARAM_CHILDREN));

    ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");

    // Names starting with "@" skip this syntax check because they are resolved later; the resolved
    // value is then checked at the second parse below.
    if (LabelParser.parse(labelName) == null && !labelName.startsWith("@")) {
      throw new MacroException(
          "invalid label name " + labelName + ": it should not include " + LabelParser.getInvalidCharactersAsString());
    }

    // Errors above are thrown as MacroException in every mode; from here on only execute mode
    // continues, and the returned markup is always empty.
    if (!inExecuteMode(renderContext)) {
      return "";
    }

    try {
      // The resolved value may be blank or contain characters the parser rejects even when the
      // literal passed, so both cases are checked again below.
      labelName = valueStore.getValue(labelName);

      if (StringUtils.isBlank(labelName)) {
        throw new WorkflowException("invalid label name: " + labelName);
      }

      if (LabelParser.parse(labelName) == null) {
        throw new WorkflowException(
            "invalid label name " + labelName + ": it should not include " + LabelParser.getInvalidCharactersAsString());
      }

      AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();

      Label label = makeLabel(labelName);

      doLabelAction(label, page, children);
    } catch (Exception e) {
      // Any failure, including the WorkflowExceptions above, becomes a log entry (and a page
      // message for workflow or illegal-argument errors) instead of breaking the render.
      logMessage(renderContext, e);
    }

    return "";
  }

  /**
   * Only Page instances are handled; any other AbstractPage returns without queuing. Each direct
   * child gets one queued job holding its id, the current username, the label name and the add
   * flag, passed through unchanged.
   */
  protected void defferLabelActionToChildren(AbstractPage page, Label label, boolean add) {
    if (!(page instanceof Page)) {
      return;
    }

    List children = ((Page) page).getChildren();

    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
      Page child = (Page) iterator.next();
      // Keeps only children whose parent id equals this page's id.
      if (child.getParent().getId() == page.getId()) {
        queuedJobManager.addToQueue(
            QueuedJobEntityAccessor.JobType.WORKFLOW_LABELLED_ACTION,
            new WorkflowLabelledActionModel(child.getId(), AuthenticatedUserThreadLocal.getUsername(), label.getName(), add)
        );
      }
    }
  }

  /*
   * Create a Label from string
   */
  private Label makeLabel(String labelName) {
    // The only caller has already rejected names the parser returns null for, so parse here yields
    // a value.
    ParsedLabelName parsedLabel = LabelParser.parse(labelName);
    return parsedLabel.toLabel();
  }

  public void setLabelManager(LabelManager labelManager) {
    this.labelManager = labelManager;
  }

  public void setQueuedJobManager(QueuedJobManager queuedJobManager) {
    this.queuedJobManager = queuedJobManager;
  }

}
