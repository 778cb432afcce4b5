/*
 * Declares two ways to give an object an Assignment: assign and addAssignment.
 */
package com.brineren.confluence.tasks.model;

import com.brineren.confluence.states.model.Assignment;

public interface Assignable {

  void assign(Assignment assignment);
  
  void addAssignment(Assignment assignment);
  
}
