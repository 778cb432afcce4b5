/*
 * Smallest contract for a workflow action: a display name and whether it can run now.
 */
package com.brineren.workflow.model;

public interface Action
{
    String getName();

    boolean canExecute();
}
