package com.brineren.workflow.model;

import java.util.List;

/**
 * Prefer getAssignee; the list getter getAssigneesUserNames is deprecated.
 */
public interface Assignment extends Activity
{
    /**
     * @return User names for those assigned
     */
    @Deprecated
    List<String> getAssigneesUserNames();

    /**
     * @return User name of the assignee
     */
    String getAssignee();



}
