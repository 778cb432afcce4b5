/*
 * Groups one or more workflow activities into a single report row, treating the first added
 * activity as the primary one that drives styling, ordering and similarity checks. Static create
 * overloads wrap page states, tasks, approvals, comments, page versions and read acknowledgements
 * as Activity objects and attach an optional page state, task and approval check. The from and to
 * dates track the span of the grouped activities. Callers use isSimilar to decide whether rows
 * match and compareTo to sort them, and the date checks in isSimilar work at start of day in a
 * chosen time zone.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ActivityEntry implements Comparable<ActivityEntry> {

    private PageState pageState;
    private PageTask pageTask;
    private ApprovalCheck approvalCheck;
    /**
     * Index 0 holds the primary activity and, when present, index 1 holds an Assignment;
     * getActivity, getAssignment and getCssClass depend on this order.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * Filled by the first getActivityUsers call and returned unchanged after that.
     */
    private List<String> activityUsers;

    private Date from;
    private Date to;

    /**
     * Set only by the create overload that takes a boolean; isTaskPending reports pending work
     * only when this is true.
     */
    public boolean currentState;

    private ActivityEntry(Activity activity) {
        this(activity, null, null, null);
    }

    private ActivityEntry(Activity activity, PageState pageState) {
        this(activity, pageState, null, null);
    }

    private ActivityEntry(Activity activity, PageState pageState, PageTask pageTask) {
        this(activity, pageState, pageTask, null);
    }

    private ActivityEntry(Activity activity, PageState pageState, ApprovalCheck approvalCheck) {
        this(activity, pageState, null, approvalCheck);
    }

    /**
     * Every other constructor ends here, so each entry starts with one activity and from set to
     * that activity's date.
     */
    private ActivityEntry(Activity activity, PageState pageState, PageTask pageTask, ApprovalCheck approvalCheck) {
        addActivity(activity);
        this.pageState = pageState;
        this.pageTask = pageTask;
        this.approvalCheck = approvalCheck;
    }

    public static ActivityEntry create(Activity activity) {
        return new ActivityEntry(activity);
    }

    public static ActivityEntry create(Approver approver, PageState state, ApprovalCheck check) {
        return new ActivityEntry(new ApprovalActivity(check, approver), state, check);
    }

    /**
     * When the activity is itself a PageTask it is also stored as the page task, so getCssClass
     * can append the task type.
     */
    public static ActivityEntry create(Activity activity, PageState pageState, boolean currentState) {
        ActivityEntry activityEntry = new ActivityEntry(activity, pageState);
        if (activity instanceof PageTask) {
            activityEntry.setPageTask((PageTask) activity);
        }
        activityEntry.currentState = currentState;
        return activityEntry;
    }

    public static ActivityEntry create(Activity activity, PageState pageState) {
        return new ActivityEntry(activity, pageState);
    }

    public static ActivityEntry create(Activity activity, PageState pageState ,
                                                 ApprovalCheck approvalCheck) {
        return new ActivityEntry(activity, pageState, approvalCheck);
    }

    public static ActivityEntry create(Activity activity, PageState pageState, PageTask pageTask) {
        return new ActivityEntry(activity, pageState, pageTask);
    }

    public static ActivityEntry create(Activity activity, PageState pageState, PageTask pageTask ,
                                                 ApprovalCheck approvalCheck) {
        return new ActivityEntry(activity, pageState, pageTask, approvalCheck);
    }

    public static ActivityEntry create(Comment comment) {
        return new ActivityEntry(new CommentActivity(comment));
    }

    public static ActivityEntry create(VersionHistorySummary summary, List<ConfluenceUser> usersInSummary) {
        return new ActivityEntry(new ModificationActivity(summary, usersInSummary));
    }

    /**
     * The performer is the given workflows user name, not a user taken from the read
     * acknowledgement model.
     */
    public static ActivityEntry create(final ReadAckActivityModel readAckActivity, final String workflowsUsername) {
        return new ActivityEntry(new ReadAckActivity(readAckActivity.status, readAckActivity.timestamp, workflowsUsername, readAckActivity.version));
    }

    /**
     * The first call sets from, and each later call overwrites to. Example: adding activities
     * dated the 1st, 3rd and 2nd gives from the 1st and to the 2nd, the last one added rather than
     * the latest date.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
        if (from == null) {
            from = activity.getDate();
        } else {
            to = activity.getDate();
        }
    }

    public boolean isTaskPending() {
        if (currentState && this.getActivity() instanceof PageTask)  {
            PageTask task = (PageTask) this.getActivity();
            return !task.isCompleted();
        }
        return false;
    }

    /**
     * Starts from the primary activity's own CSS class and appends words. Example: a PageTask
     * entry whose page task has type T and whose second activity is an Assignment yields the task
     * class, then " T assignment". An approval entry gets " approved" or " rejected" from its
     * approver's decision.
     */
    public String getCssClass() {
        Activity activity = getActivity();
        StringBuffer sb = new StringBuffer(activity.getCssClass());
        if ((activity instanceof PageTask || activity instanceof Assignment || activity instanceof TaskCompletion) && getPageTask() != null) {
            sb.append(' ').append(getPageTask().getType());
        }
        if(activity instanceof PageTask && activities.size() > 1 && activities.get(1) instanceof Assignment) {
            sb.append(" assignment");
        }
        if(activity instanceof ApprovalActivity) {
            ApprovalActivity approvalActivity = (ApprovalActivity) activity;
            sb.append(" ");
            if(approvalActivity.getApprover().isApproved()) {
                sb.append("approved");
            } else {
                sb.append("rejected");
            }
        }

        return sb.toString();
    }

    public Assignment getAssignment() {
        //the second item in the activities list is the assignment is there is one
        return activities.size() > 1 && activities.get(1) instanceof Assignment ?
                (Assignment) activities.get(1) : null;
    }

    public boolean isTaskCompleted() {
        return getActivity() instanceof PageTask && ((PageTask) this.getActivity()).isCompleted();
    }

    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * The list has at least one element after construction, so this returns the activity passed to
     * create.
     */
    public Activity getActivity() {
        return activities.get(0);
    }

    public PageState getPageState() {
        return pageState;
    }

    public void setPageState(PageState pageState) {
        this.pageState = pageState;
    }

    public PageTask getPageTask() {
        return pageTask;
    }

    public void setPageTask(PageTask pageTask) {
        this.pageTask = pageTask;
    }

    public Date getFromDate() {
        return from;
    }

    /**
     * Returns null for a single activity and also when the last added date equals the first, so a
     * row spanning one instant shows no end date.
     */
    public Date getToDate() {
        if (to == null) {
            return null;
        }

        if (from.equals(to)) {
            return null;
        }

        return to;
    }

    public DateTime getFromDateStartOfDay(TimeZone timezone) {
        return getStartOfDayWithTimeZone(from, timezone);
    }

    public DateTime getToDateStartOfDay(TimeZone timezone) {
        return getStartOfDayWithTimeZone(to, timezone);
    }

    /**
     * Without a time zone, Joda's DateTime(Date) uses the JVM default zone. Example: 23:30 UTC
     * moved into a UTC+2 zone becomes 01:30 on the next day, so the result is midnight of that
     * next day.
     */
    private DateTime getStartOfDayWithTimeZone(Date date, TimeZone timezone) {
        if (date == null) {
            return null;
        }

        DateTime dateTime = new DateTime(date);
        if (timezone != null) {
            dateTime = dateTime.withZone(DateTimeZone.forTimeZone(timezone.getWrappedTimeZone()));
        }
        dateTime = dateTime.withTimeAtStartOfDay();
        return dateTime;
    }

    /**
     * Performers are deduplicated through a HashSet, so the list order is unspecified and a null
     * performer appears at most once. The list is built once, and activities added later do not
     * change it.
     */
    public List<String> getActivityUsers() {
        if (activityUsers != null) {
            return activityUsers;
        }

        HashSet<String> users = new HashSet<>();
        for (Activity activity : activities) {
            users.add(activity.getPerformer());
        }
        activityUsers = new ArrayList<>(users);

        return activityUsers;
    }

    /**
     * Merges the contributors of every ModificationActivity in this entry into a new set on each
     * call, skipping null contributor lists.
     */
    public Set<ConfluenceUser> getActivityContributors() {
        Set<ConfluenceUser> multipleContributors = new HashSet<>();
        for (Activity activity: activities) {
            if (activity instanceof ModificationActivity) {
                List<ConfluenceUser> contributors = ((ModificationActivity)activity).getContributors();
                if (contributors != null) {
                    multipleContributors.addAll(contributors);
                }
            }
        }
        return multipleContributors;
    }

    /**
     * Entries match when page state, start-of-day from date, start-of-day end date (or both
     * absent) and primary performer are all equal. Even then, this entry qualifies only if it
     * holds a single activity or its primary activity is a PageTask.
     */
    public boolean isSimilar(ActivityEntry other, TimeZone timeZone) {
        if (pageState == null) {
            if (other.getPageState() != null) return false;
        } else if (!pageState.equals(other.getPageState())) return false;

        if (!getFromDateStartOfDay(timeZone).equals(other.getFromDateStartOfDay(timeZone))) return false;

        if (getToDate() == null) {
            if (other.getToDate() != null) return false;
        } else if (!getToDateStartOfDay(timeZone).equals(other.getToDateStartOfDay(timeZone))) {
            return false;
        }

        if (getActivity().getPerformer() == null) {
            if (other.getActivity().getPerformer() != null) return false;
        } else if (!getActivity().getPerformer().equals(other.getActivity().getPerformer())) return false;

        return activities.size() == 1 || getActivity() instanceof PageTask;

    }

    /**
     * Entries with the same date are ordered by activity type: page states first, then tasks, then assignments,
     * then everything else.
     */
    @Override
    public int compareTo(ActivityEntry activityEntry) {
        // First - order by date
        int i = getActivity().compareTo(activityEntry.getActivity());
        if (i != 0) return i;

        if (getActivity() instanceof PageState)  {
            // Second order by page state
            if (activityEntry.getActivity() instanceof PageState) {
                return 0;
            } else {
                return -1;
            }
        }

        // Example: a PageTask against an Assignment on the same date returns -1, which places the
        // task first in ascending order.
        if (getActivity() instanceof PageTask) {
            if (activityEntry.getActivity() instanceof PageState) {
                return 1;
            } else if (activityEntry.getActivity() instanceof PageTask) {
                return 0;
            } else {
                return -1;
            }
        }

        if (getActivity() instanceof Assignment) {
            if (activityEntry.getActivity() instanceof PageState || activityEntry.getActivity() instanceof PageTask) {
                return 1;
            } else if (activityEntry.getActivity() instanceof Assignment) {
                return 0;
            } else {
                return -1;
            }
        }

        //activities not one of PageState, PageTask or Assignment will be last
        if (activityEntry.getActivity() instanceof PageState || activityEntry.getActivity() instanceof PageTask ||
                activityEntry.getActivity() instanceof Assignment) {
            // Both entries here fall outside the three ranked types, so same-date entries of this
            // kind compare as equal.
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // The activity count is shown only when more than one activity is grouped.
        return "ActivityEntry{" +
               getActivity().getDate() + " " +
               getActivity().toString() + " " + (pageState != null ? "state=" + pageState.getState() + ", " : "") +
               (pageTask != null ? "task=" + pageTask.getName() + ", " : "") +
               (activities.size() > 1 ? activities.size() + " entries " : "") +
               '}';
    }

    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    public void setApprovalCheck(ApprovalCheck approvalCheck) {
        this.approvalCheck = approvalCheck;
    }
}
