/*
 * Renders no markup itself. Each task macro reads its parameters, builds a Task model element and
 * appends it to the workflow element list taken from the render context, where the surrounding
 * workflow code can collect the page's tasks. Parsing and checks run in the inner Parameters class
 * before the Task exists, so an invalid name stops rendering with a MacroException and adds
 * nothing.
 */
package com.brineren.confluence.tasks.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class TaskMacro extends AbstractWorkflowElementMacro {

  public String execute(Map macroParameters, String body, RenderContext context) throws MacroException {
    Parameters params = new Parameters(macroParameters, context);
    List<WorkflowElement> elements = getElementsList(context);

    Task task = new Task(params.name, params.type, params.assignee, params.note);
    task.setDueDate(params.dueDate);
    elements.add(task);

    // The output is empty because the macro's effect is the element added to the shared list
    // above.
    return "";
  }

  @Override
  public boolean hasBody() {
    return false;
  }

  @Override
  public boolean allowsAnonymousUser() {
    return false;
  }

  private class Parameters extends MacroParameters {
    String name;
    TaskType type;
    String assignee;
    String note;
    String dueDate;

    public Parameters(Map parameters, RenderContext renderContext) throws MacroException {
      super(parameters, renderContext);

      // The name can come from the named parameter or the first positional one, and it must then
      // pass the name check below.
      name = get(new String[]{"name", "0"}, true);

      if (!Task.isValidTaskName(name)) {
        throw new MacroException("Invalid task name '" + name + "'");
      }

      // Any of three keys can supply the assignee.
      assignee = get(new String[] { "assignee", "user", "assigned" });

      String type = get("type");
      // A missing or unknown type parses to null and falls back to DEFAULT.
      this.type = TaskType.parse(type);
      if (this.type == null)
        this.type = TaskType.DEFAULT;

      // The note is read straight from the raw parameter map, not through the get helper used for
      // the other values.
      note = MapUtils.getString(parameters, "note");

      dueDate = get(new String[]{"duedate", "dueDate"});
    }
  }

}
