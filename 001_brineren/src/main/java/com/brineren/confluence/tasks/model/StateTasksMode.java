/*
 * Parses a mode string by exact enum name; anything else, null included, gives DEFAULT.
 */
package com.brineren.confluence.tasks.model;

public enum StateTasksMode {
  DEFAULT, RESET, MOVE;

  public static StateTasksMode parse(String mode) {
    if(RESET.toString().equals(mode))
      return RESET;
    else if (MOVE.toString().equals(mode))
      return MOVE;
    else return DEFAULT;
  }
}
