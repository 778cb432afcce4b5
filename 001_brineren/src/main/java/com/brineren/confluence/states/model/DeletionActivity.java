/*
 * Activity recording a deletion; the comment is set after the base constructor, which takes only
 * performer and date.
 */
package com.brineren.confluence.states.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Records who deleted an item (a task) and when, with the deletion comment.
 */
public class DeletionActivity extends Activity {

    public DeletionActivity() {
    }

    public DeletionActivity(String performer, Date date) {
        super(performer, date);
    }

    public DeletionActivity(String performer, Date date, String comment) {
        super(performer, date);
        setComment(comment);
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "deletion";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Returns a new empty map on each call, so callers can change it without affecting this
        // activity.
        return new HashMap<>();
    }

    @Override
    public String toString() {
        // Prefixes the shared performer-and-date text with "deleted".
        return "deleted " + Activity.toString(this);
    }
}
