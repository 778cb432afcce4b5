/*
 * Holds a page's live tasks and its deleted tasks as two lists and answers queries over them. New
 * ids are given out on add by counting on from the last task in the list, and lookup, update and
 * remove all find tasks by that id. The open and completed views, stats, hasPendingTasks and
 * isCompleted all depend on each PageTask's derived completion state, so their results change as
 * completions and assignments are added.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.Assignment;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PageTasks {
  private List<PageTask> tasks;
  private List<PageTask> deletedTasks;

  public PageTasks() {
    this.tasks = new ArrayList<PageTask>();
    deletedTasks = new ArrayList<PageTask>();
  }

  public PageTasks(List<PageTask> tasks, List<PageTask> deletedTasks) {
    this.tasks = tasks;
    this.deletedTasks = deletedTasks;
  }

  @JsonCreator
  public @org.codehaus.jackson.annotate.JsonCreator
  PageTasks(@JsonProperty("deletedTasks") @org.codehaus.jackson.annotate.JsonProperty("deletedTasks") List<PageTask> deletedTasks) {
    this.deletedTasks = deletedTasks;
  }

  @JsonGetter("tasks")
  public List<PageTask> getTasks() {
    return tasks;
  }

  public List<PageTask> get() {
    return tasks;
  }


  public List<PageTask> getActiveTasks() {
    List<PageTask> activeTasks = new ArrayList<PageTask>();
    for (PageTask task: tasks) {
      if (!task.isCompleted()) {
        activeTasks.add(task);
      }
    }
    return activeTasks;
  }

  public List<PageTask> getCompletedTasks() {
    List<PageTask> completedTasks = new ArrayList<PageTask>();
    for (PageTask task: tasks) {
      if (task.isCompleted()) {
        completedTasks.add(task);
      }
    }
    return completedTasks;
  }

  @JsonGetter("deletedTasks")
  public List<PageTask> getDeletedTasks() {
    return deletedTasks;
  }

  public void setDeletedTasks(List<PageTask> deletedTasks) {
    this.deletedTasks = deletedTasks;
  }

  public PageTask getById(int taskId) {
    for (PageTask task: tasks) {
      if (task.getId() == taskId) {
        return task;
      }
    }
    return null;
  }

  public PageTask getByName(String name) {
    for (PageTask task: tasks) {
      if (task.getName().equals(name)) {
        return task;
      }
    }
    return null;
  }

  public void add(PageTask task) {
    // An id of 0 means none is set yet, so the new id is the last task's id plus one. For example,
    // ids 1, 2, 5 give 6, and an empty list gives 1; a nonzero id is kept as it is.
    if (task.getId() == 0) {
      if (tasks.size() > 0) {
        task.setId(tasks.get(tasks.size() - 1).getId() + 1);
      } else {
        task.setId(1);
      }
    }
    tasks.add(task);
  }

  public void addDeletedTask(PageTask task) {
    deletedTasks.add(task);
  }

  /**
   * Keeps the task's id even when it is 0 or already used by another task.
   */
  public void addWithoutSettingId(PageTask task) {
    tasks.add(task);
  }

  public void update(PageTask task) {
    // Copies completions, assignments, name, comment and due-date data onto the stored task with
    // the same id. Id, type and deletion stay as they were, and an unknown id changes nothing.
    PageTask ti = getById(task.getId());
    if (ti != null) {
      ti.setCompletions(task.getCompletions());
      ti.setAssignments(task.getAssignments());
      ti.setName(task.getName());
      ti.setComment(task.getComment());
      ti.setCurrentDueDate(task.getCurrentDueDate());
      ti.setDueDateHistory(task.getDueDateHistory());
    }
  }

  public void remove(int taskId) {
    Iterator<PageTask> i = tasks.iterator();
    while (i.hasNext()) {
      PageTask ti = i.next();
      // Only the first task with a matching id is removed.
      if (ti.getId() == taskId) {
        i.remove();
        break;
      }
    }
  }

  private Set<TaskAttribute> getActiveAttributes() {
    Set<TaskAttribute> attributes = new HashSet<TaskAttribute>();
    // TASK is always included. ASSIGNEE and DUEDATE are added when any task's current assignment
    // has assignees or a due date.
    attributes.add(TaskAttribute.TASK);
    // collect the attributes used by the current assignments of the tasks
    for (PageTask task: tasks) {
      // This is null for completed tasks, so they add no attributes.
      Assignment assignment = task.getCurrentAssignment();
      if (assignment != null) {
        if (assignment.hasAssignees()) {
          attributes.add(TaskAttribute.ASSIGNEE);
        }

        if (assignment.getDueDate() != null) {
          attributes.add(TaskAttribute.DUEDATE);
        }
      }
    }

    return attributes;
  }

  public int size() {
    return tasks.size();
  }


  public Stats getStats() {
    Stats stats = new Stats();
    for (PageTask task: tasks) {
      // Every task lands in exactly one of open or completed, so total always equals their sum.
      stats.total++;
      if (task.isCompleted()) {
        stats.completed++;
      } else {
        stats.open++;
      }
    }
    return stats;
  }

  public boolean hasPendingTasks() {
    for (PageTask task: tasks) {
      if (!task.isCompleted()) {
        return true;
      }
    }
    return false;
  }

  public boolean isCompleted() {
    // Returns true for an empty list, because allMatch holds when there is nothing to test.
    return tasks.stream().allMatch(PageTask::isCompleted);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PageTasks pageTasks = (PageTasks) o;

    if (!Objects.equals(tasks, pageTasks.tasks)) return false;
    return Objects.equals(deletedTasks, pageTasks.deletedTasks);

  }

  @Override
  public int hashCode() {
    // Hashes only the tasks list, which stays consistent with equals because equal objects have
    // equal task lists.
    return tasks != null ? tasks.hashCode() : 0;
  }

  public static class Stats {
    public int getTotal() {
      return total;
    }

    public int getOpen() {
      return open;
    }

    public int getCompleted() {
      return completed;
    }

    int total, open, completed;

    public Stats() {
      total = 0;
      open = 0;
      completed = 0;
    }
  }


  public void addInvolvedUsers(Set<String> userNames) {
    for (PageTask task : tasks) {
      // Scans every assignment of every task, completed or not, and adds each non-blank assignee
      // to the caller's set, where repeated names collapse.
      for (Assignment assignment : task.getAssignments()) {
        if (StringUtils.isNotBlank(assignment.getAssignee()))
          userNames.add(assignment.getAssignee());
      }
    }
  }

  @Override
  public String toString() {
    return "Tasks: " + tasks.toString() + "    Deleted Tasks: " + deletedTasks.toString();
  }
}
