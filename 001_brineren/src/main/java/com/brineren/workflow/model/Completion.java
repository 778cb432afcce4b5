/*
 * Activity that also records a textual outcome; Approval and Rejection build on it.
 */
package com.brineren.workflow.model;

public interface Completion extends Activity
{
    String getOutcome();
}
