/*
 * Names the operations a task can offer, each with a string key, plus preset lists that
 * PageTask.getOperations returns depending on whether the task is completed.
 */
package com.brineren.confluence.tasks.model;

import java.util.ArrayList;
import java.util.List;

public enum TaskOperations {
  COMPLETE("complete"),
  ASSIGN("assign"),
  DELETE("delete"),
  OPEN("open"),
  CLOSE("close");
  private final String key;

  public static final List<TaskOperations> COMPLETED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
  public static final List<TaskOperations> OPENED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
  public static final List<TaskOperations> CLOSED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
  static {
    // The static block fills only the opened list, with COMPLETE and ASSIGN.
    OPENED_TASKS_OPERATIONS.add(COMPLETE);
    OPENED_TASKS_OPERATIONS.add(ASSIGN);
  }

  TaskOperations(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
