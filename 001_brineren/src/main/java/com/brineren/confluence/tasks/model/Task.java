/*
 * Describes a task as declared in page markup: a name, a type, an optional assignee and note, and
 * a due date from the parent element. TaskMacro builds it from macro parameters, and toMacro turns
 * it back into a task macro so the definition can be written out again.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.DueDateWorkflowElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Task extends DueDateWorkflowElement implements Macroable {

  private final TaskType type;
  private final String name;
  private String assignee;
  private String note;

  public Task(String name, TaskType type, String assignee) {
    super(null);
    this.name = name;
    this.type = type;
    this.assignee = assignee;
    this.timers = new ArrayList<>();
  }

  protected Task(List conditions, TaskType type, String caption) {
    super(conditions);
    this.type = type;
    this.name = caption;
    this.timers = new ArrayList<>();
  }

  public Task(String name, TaskType type, String assignee, String note) {
    super(null);
    this.name = name;
    this.type = type;
    this.assignee = assignee;
    this.note = note;
    this.timers = new ArrayList<>();
  }

  public static boolean isValidTaskName(String name) {
    // Rejects blank names, names starting with a single quote or '>', and names containing a
    // double quote or '|'. For example, 'Review|Draft' fails while 'Review draft' passes.
    return StringUtils.isNotBlank(name) && !(name.startsWith("'") || name.indexOf("\"") >= 0 || name.startsWith(">") || name.indexOf("|") >= 0);
  }

  public SerializableMacro toMacro() {
    SerializableMacro macro = new SerializableMacro("task", false);
    macro.addParameter("name", this.name);
    // The default type is left out, and TaskMacro reads a missing type back as DEFAULT.
    if (this.type != null && this.type != TaskType.DEFAULT) {
      macro.addParameter("type", this.type.toString());
    }
    macro.addParameter("assignee", assignee);

    String dueDate = getDueDate();
    // The due date is written only when one is set, while assignee and note are passed on as they
    // are.
    if (dueDate != null) {
      macro.addParameter("duedate", dueDate);
    }

    macro.addParameter("note", note);

    return macro;
  }

  public String getAssignee() {
    return assignee;
  }

  public void setAssignee(String assignee) {
    this.assignee = assignee;
  }

  public TaskType getType() {
    return type;
  }

  public String getName() {
    return name;
  }


  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }
}
