/*
 * A named, typed workflow parameter with a settable value, options, description and a
 * page-editable flag.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface WorkflowParameter {
    String getName();
    
    String getValue();

    void setValue(String s);
    
    WorkflowParameterType getType();
    
    List<String> getOptions();
    
    String getDescription();
    
    boolean isPageEditable();
}
