/*
 * Action that also lists state names and reports an ad hoc flag.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface SelectionAction extends Action
{
    List<String> getStates();

    boolean isAdhoc();
}
