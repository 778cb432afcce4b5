package com.brineren.confluence.states.model;

import com.brineren.confluence.timers.TimerUtils;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Something a user did at a date, with an optional comment: a state change, a task, an assignment,
 * a completion, a deletion or a due date change. Activities order by date.
 */
public abstract class Activity implements com.brineren.workflow.model.Activity, Comparable<Activity> {

    private String performer;
    private Date date;
    private String comment;

    public Activity() {
    }

    public Activity(String performer, Date date) {
        this.performer = performer;
        this.date = date;
    }

    /**
     * Identifies the activity among its kind, e.g. a task id; may be empty.
     */
    @Override
    public abstract String getActivityId();

    /**
     * The kind of activity, e.g. "state", "task", "assignment".
     */
    public abstract String getActivityKey();

    /**
     * Extra values of the activity by name; may be null.
     */
    public abstract Map<String, String> getAttributes();

    @Override
    public String getPerformer() {
        return performer;
    }

    public void setPerformer(String performer) {
        this.performer = performer;
    }

    @Override
    @Deprecated
    public String getUserName() {
        return performer;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The CSS class of the activity in activity lists, the activity key.
     */
    public String getCssClass() {
        return getActivityKey();
    }

    /**
     * How the activity was signed; empty for activities that are not signed.
     */
    public String getSignatureMode() {
        return "";
    }

    /**
     * Orders by date, activities without a date first.
     */
    @Override
    public int compareTo(Activity other) {
        if (other == null) {
            return 1;
        }
        Date otherDate = other.getDate();
        if (date == null) {
            return otherDate == null ? 0 : -1;
        }
        if (otherDate == null) {
            return 1;
        }
        return date.compareTo(otherDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Activity that = (Activity) o;

        if (!Objects.equals(performer, that.performer)) return false;
        if (!Objects.equals(date, that.date)) return false;
        return Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        int result = performer != null ? performer.hashCode() : 0;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }

    /**
     * Who did it and when, for log lines: "by admin at 2024-05-31 17:00:00", followed by the
     * comment when there is one.
     */
    public static String toString(Activity activity) {
        if (activity == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("by ").append(activity.getPerformer())
                .append(" at ").append(TimerUtils.logDate(activity.getDate()));
        if (StringUtils.isNotBlank(activity.getComment())) {
            sb.append(" with comment '").append(activity.getComment()).append("'");
        }
        return sb.toString();
    }
}
