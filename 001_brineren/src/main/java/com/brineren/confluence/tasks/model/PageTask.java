/*
 * Models one task on a page as a stored activity: an id, name and type, plus growing lists of
 * completions and due-date records next to the assignments inherited from the parent activity.
 * Completion is not stored but derived by comparing the newest completion with the newest
 * assignment, and getOperations, getCurrentAssignment and getOutcome all follow from that result.
 * Assignee, group and unassigned-user queries read the assignment history. Due dates are held as a
 * current record plus a history list, reached through the DueDateRecordAware methods.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.AssignableActivity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DeletionActivity;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PageTask extends AssignableActivity implements com.brineren.workflow.model.Task, DueDateRecordAware {
  
  private static final List<String> EMPTY_NAMES = Collections.emptyList();

  private int id;
  private String name;
  private TaskType type;
  List<TaskCompletion> completions;
  private DeletionActivity deletion;
  private DueDateRecord dueDateRecord;
  private List<DueDateRecord> dueDateHistory;

  /**
   * This field is transient, so Java serialization skips it, and it stays false until a caller
   * sets it with setCanComplete.
   */
  private transient boolean canComplete;

  public PageTask() {
  }

  public PageTask(String performer, Task task, Date date) {
    this(performer, task.getName(), task.getType(), date, task.getNote());
  }

  public PageTask(String performer, String taskName, TaskType type, Date date) {
    this(performer, taskName, type, date, null);
  }

  public PageTask(String performer, String taskName, TaskType type, Date date, String note) {
    super(performer, date);
    this.name = taskName;
    this.type = type;
    this.completions = new ArrayList<>();
    // A blank or null note is not stored as the comment.
    if (StringUtils.isNotBlank(note)) {
      this.setComment(note);
    }
    this.dueDateHistory = new ArrayList<>();
  }

  /**
   * Returns the operations available for this task, depending on whether it is completed.
   * <p>
   * Not serialized as JSON.
   * </p>
   */
  public @JsonIgnore
  @org.codehaus.jackson.annotate.JsonIgnore List<TaskOperations> getOperations() {
    return isCompleted() ? TaskOperations.COMPLETED_TASKS_OPERATIONS : TaskOperations.OPENED_TASKS_OPERATIONS;
  }

  public boolean isCompleted() {
    // The task counts as done only if it has at least one completion and either has no assignment
    // or its newest completion compares later than its newest assignment. For example, completing
    // a task and then reassigning it puts the assignment ahead again, so the task reads as open.
    return completions.size() > 0 && (getAssignments().size() == 0 || getLastCompletion().compareTo(getLastAssignment()) > 0);
  }

  public TaskCompletion getLastCompletion() {
    if (completions.size() == 0) {
      return null;
    }
    return completions.get(completions.size() - 1);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<TaskCompletion> getCompletions() {
    return completions;
  }

  public void setCompletions(List<TaskCompletion> completions) {
    this.completions = completions;
  }

  public void complete(TaskCompletion taskCompletion) {
    completions.add(taskCompletion);
  }

  public boolean canComplete() {
    return canComplete;
  }

  public void setCanComplete(boolean canComplete) {
    this.canComplete = canComplete;
  }

  @Override
  public Assignment getCurrentAssignment() {
    // A completed task reports no current assignment, and PageTasks relies on this when it gathers
    // active attributes.
    return isCompleted() ? null : getLastAssignment();
  }

  public List<String> getGroupNames() {
    Assignment assignment = this.getLastAssignment();
    if (assignment == null) {
      return EMPTY_NAMES;
    }
    return assignment.getGroupNames();
  }

  public String getGroups() {
    Assignment assignment = this.getLastAssignment();
    if (assignment == null) {
      return null;
    }
    return assignment.getGroups();
  }

  public TaskType getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  @Override
  public String getActivityId() {
    return Long.toString(getId());
  }

  public String getAssignee() {
    Assignment assigment = this.getLastAssignment();
    if (assigment == null) {
      return null;
    }
    return assigment.getAssignee();
  }

  public void setId(int id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Parent fields must match first. After that, assignments, completions, name, type, deletion
    // and both due-date fields are compared.
    if (!super.equals(o)) {
      return false;
    }

    PageTask pageTask = (PageTask) o;

    if (id != pageTask.id) return false;
    if (getAssignments() != null ? !getAssignments().equals(pageTask.getAssignments()) : pageTask.getAssignments() != null)
      return false;
    if (!Objects.equals(completions, pageTask.completions)) return false;
    if (!Objects.equals(name, pageTask.name)) return false;
    if (type != pageTask.type) return false;
    if (!Objects.equals(deletion, pageTask.deletion)) return false;
    if (!Objects.equals(dueDateRecord, pageTask.dueDateRecord)) return false;
    return Objects.equals(dueDateHistory, pageTask.dueDateHistory);
  }

  public boolean canBeSentBack(ConfluenceUser user) {
    if (user == null) {
      return false;
    }
    // With no assignment, the task's own performer is compared instead. Either way the result is
    // true only when the given user is someone other than that performer.
    Assignment assignment = this.getLastAssignment();
    if (assignment == null) {
      return !this.getPerformer().equals(user.getName());
    } else {
      return !assignment.getPerformer().equals(user.getName());
    }
  }

  @Override
  public String getOutcome() {
    if (isCompleted()) {
      return "completed";
    }
    return null;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals except deletion, so equal tasks still produce equal hashes.
    int result = super.hashCode();
    result = 31 * result + id;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (getAssignments() != null ? getAssignments().hashCode() : 0);
    result = 31 * result + (completions != null ? completions.hashCode() : 0);
    result = 31 * result + (dueDateRecord != null ? dueDateRecord.hashCode() : 0);
    result = 31 * result + (dueDateHistory != null ? dueDateHistory.hashCode() : 0);
    return result;
  }

  @Override
  public Map<String, String> getAttributes() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("name", this.name);
    map.put("type", this.type.getName());
    map.put("id", Integer.toString(this.id));
    return map;
  }

  @Override
  public String getActivityKey() {
    return "task";
  }

  @Override
  public String toString() {
    return "PageTask{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", type=" + type +
            ", dueDate=" + dueDateRecord +
            ", dueDateHistories= " + dueDateHistory +
            ", assignments=" + getAssignments() +
            ", completions=" + completions +
            ", deletion=" + deletion +
            '}';
  }

  public void setName(String name) {
    this.name = name;
  }

  public DeletionActivity getDeletion() {
    return deletion;
  }

  public void setDeletion(DeletionActivity deletion) {
    this.deletion = deletion;
  }

  @Override
  public Date getDueDate() {
    // Returns null until a current due-date record is set.
    if (dueDateRecord != null) {
      return dueDateRecord.getDueDate();
    }
    return null;
  }

  @Override
  public DueDateRecord getCurrentDueDate() {
    return dueDateRecord;
  }

  @Override
  public PageTask addDueDateHistory(DueDateRecord dueDateRecord) {
    // Appends to the history list, which must not be null. The no-arg constructor leaves the list
    // null until setDueDateHistory runs.
    dueDateHistory.add(dueDateRecord);
    return this;
  }

  @Override
  public void setDueDateHistory(List<DueDateRecord> dueDateHistory) {
    this.dueDateHistory = dueDateHistory;
  }

  @Override
  public List<DueDateRecord> getDueDateHistory() {
    return dueDateHistory;
  }

  @Override
  public void setCurrentDueDate(DueDateRecord dueDateRecord) {
    this.dueDateRecord = dueDateRecord;
  }

  public String getUnassignedUser() {
    List<Assignment> assignments = this.getAssignments();
    // Needs at least two assignments, with the last one having no assignee; then the assignee of
    // the one before it is returned. For example, assignments [alice, none] give alice, while
    // [alice] or [alice, bob] give null.
    if(assignments != null && assignments.size() > 1 && assignments.get(assignments.size() - 1).getAssignee() == null) {
      Assignment assignment = assignments.get(assignments.size() - 2);
      if(assignment != null) {
        return assignment.getAssignee();
      }
    }
    return null;
  }
}
