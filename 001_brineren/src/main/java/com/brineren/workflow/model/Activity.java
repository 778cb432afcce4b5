package com.brineren.workflow.model;

import java.util.Date;

/**
 * A recorded workflow step. getUserName is deprecated, so read the performer from getPerformer
 * instead.
 */
public interface Activity
{
    /**
     * @return The activity's unique identifier
     */
    String getActivityId();

    /**
     * @return User name of the performer
     */
    @Deprecated
    String getUserName();

    /**
     * @return User name of the performer of this activity
     */
    String getPerformer();

    /**
     * @return Date of completion
     */
    Date getDate();

    /**
     * @return Comments added when completing this activity
     */
    String getComment();
}
