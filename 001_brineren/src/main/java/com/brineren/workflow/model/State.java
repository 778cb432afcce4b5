package com.brineren.workflow.model;

import java.util.Date;
import java.util.List;

/**
 * Extends Activity, so the performer and date of the workflow change come from there. The list
 * getters use wildcard element types, so callers can read them but cannot add elements.
 */
public interface State extends Activity
{
    /**
     * @return State name
     */
    String getName();
    
    String getDescription();

    /**
     * @return Version for the workflow change
     */
    int getContentVersion();

    /**
     * @return Attachments at the workflow change and their versions
     */
    List<? extends AttachmentVersion> getAttachmentVersions();

    /**
     * @return All assignments related to this state, latest first.
     */
    List<? extends Assignment> getAssignments();

    /**
     * @return The latest, most recent assignment performed when previous in this state.
     */
    Assignment getLastAssignment();

    /**
     * @return All latest tasks for this state, latest first.
     */
    List<? extends Task> getTasks();

    /**
     * @return All tasks for this state, latest first.
     */
    List<? extends Task> getAllTasks();

    /**
     * @return Approvals made in this state
     */
    List<Approval> getApprovals();

    /**
     * @return Rejections made in this state
     */
    List<Rejection> getRejections();

    /**
     * @return Expiration date for this state.
     */
    Date getExpirationDate();

    /**
     * @return Whether the state was published
     */
    boolean isPublished();

    /**
     * @return Whether this was the available action in this state before progressing
     */
    boolean isVersionsCompleted();

    /**
     * @return Whether ad hoc tasks are enabled at this point
     */
    boolean isTaskable();

    /**
     * @return Whether ad hoc assignments are enabled at this point
     */
    boolean isAssignable();
    
    /**
     * @return State ouline colour.
     */
    String getColour();
}
