/*
 * Builds a page's activity timeline for reports and for a per-request "most recent activity"
 * lookup. getActivityEntries is the single source: it collects edits, comments, state, approval,
 * task and read-confirmation entries from the injected managers, sorts them and merges runs of
 * edits. getActivityReport then trims that list with limit and groups it with groupByDay, in that
 * order. getCachedRecentActivityDate reads the thread-local cache that setRecentActivityDateCache
 * and clearRecentActivityDateCache write under the same per-page key, and computes the date from
 * the entries when nothing is cached.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.model.DueDateRecordExpiredActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds a page's activity report from its versions, comments, workflow states (with their approvals, assignments,
 * tasks and due dates) and read confirmations. Entries are ordered by date (states before tasks before assignments on
 * equal dates), consecutive edits of one user on one day in one state are merged, at most the options' number of
 * entries is kept (the most recent ones when descending), and the entries are grouped by day.
 */
@Component
public class DefaultActivityManager implements ActivityManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultActivityManager.class);

    /**
     * Prefix of the thread-local cache key; the page id is appended, so each page has its own
     * slot, for example the prefix followed by 42 for page 42.
     */
    private static final String RECENT_ACTIVITY_CACHE_KEY = "com.brineren.workflow.recent.activity.";

    private final PageManager pageManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ReadAckActivityManager readAckActivityManager;
    private final WorkflowUserAccessor workflowUserAccessor;

    public DefaultActivityManager(@ComponentImport PageManager pageManager, StateAccessor stateAccessor, ApprovalAccessor approvalAccessor,
                                  ReadAckActivityManager readAckActivityManager, WorkflowUserAccessor workflowUserAccessor) {
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.readAckActivityManager = readAckActivityManager;
        this.workflowUserAccessor = workflowUserAccessor;
    }

    @Override
    public List<ActivityReportEntry> getActivityReport(AbstractPage page, ActivityReportOptions options) {
        // Entries are always read from the latest version, so asking with an older version of a
        // page reports the whole history of the current page. Limiting happens after edits are
        // merged, so a merged run of edits counts as one entry towards the maximum.
        List<ActivityEntry> entries = getActivityEntries(page.getLatestVersion(), options);
        return groupByDay(limit(entries, options));
    }

    /**
     * The same report as {@link #getActivityReport}: a migration wants everything the page went through.
     */
    @Override
    public List<ActivityReportEntry> getActivityReportForMigration(AbstractPage page, ActivityReportOptions options) {
        return getActivityReport(page, options);
    }

    /**
     * The date set for the page in this thread's cache, otherwise the date of the page's most recent activity (edits,
     * comments and workflow activity), or null when it has none.
     */
    @Override
    public Date getCachedRecentActivityDate(AbstractPage page) {
        Object cached = ThreadLocalCache.get(RECENT_ACTIVITY_CACHE_KEY + page.getId());
        if (cached instanceof Date) {
            return (Date) cached;
        }
        // A computed date is returned but not written back to the cache; only
        // setRecentActivityDateCache fills it.
        return getActivityEntries(page.getLatestVersion(), new ActivityReportOptions()).stream()
                .map(ActivityEntry::getFromDate).filter(Objects::nonNull).max(Date::compareTo).orElse(null);
    }

    @Override
    public void setRecentActivityDateCache(ContentEntityObject page, Date date) {
        ThreadLocalCache.put(RECENT_ACTIVITY_CACHE_KEY + page.getId(), date);
    }

    @Override
    public void clearRecentActivityDateCache(ContentEntityObject page) {
        // Clearing stores null under the key, which the instanceof check above treats as nothing
        // cached.
        ThreadLocalCache.put(RECENT_ACTIVITY_CACHE_KEY + page.getId(), null);
    }

    /**
     * Every entry the options ask for, sorted in report order.
     */
    private List<ActivityEntry> getActivityEntries(AbstractPage page, ActivityReportOptions options) {
        List<ActivityEntry> entries = new ArrayList<>();
        List<PageState> states = stateAccessor.getPageStates(page);
        // The last state in the list is taken as the current one; tasks of that state are flagged
        // below by identity comparison.
        PageState currentState = states.isEmpty() ? null : states.get(states.size() - 1);

        if (options.isViewEdits()) {
            for (VersionHistorySummary summary : pageManager.getVersionHistorySummaries(page)) {
                List<ConfluenceUser> contributors = summary.getLastModifier() == null
                        ? Collections.emptyList() : Collections.singletonList(summary.getLastModifier());
                ActivityEntry entry = ActivityEntry.create(summary, contributors);
                // Each edit is tied to the state the page was in when it was saved, which
                // mergeEdits later uses to keep edits of different states apart.
                entry.setPageState(stateAt(states, summary.getLastModificationDate()));
                entries.add(entry);
            }
        }
        if (options.isViewComments()) {
            for (Comment comment : page.getComments()) {
                entries.add(ActivityEntry.create(comment));
            }
        }
        // Approval checks are read once for the page and filtered per state in addStateEntries,
        // instead of being fetched for each state.
        List<ApprovalCheck> checks = Arrays.asList(approvalAccessor.getApprovalChecks(page));
        for (PageState state : states) {
            if (options.isViewStates()) {
                addStateEntries(entries, state, checks);
            }
            if (options.isViewTasks()) {
                for (PageTask task : state.getAllTasks()) {
                    addTaskEntries(entries, state, task, state == currentState);
                }
            }
        }
        if (options.isViewStates()) {
            String workflowsUsername = workflowUserAccessor.getAddonUser().getName();
            for (ReadAckActivityModel readAck : readAckActivityManager.getReadAckActivities(page)) {
                entries.add(ActivityEntry.create(readAck, workflowsUsername));
            }
        }
        // Entries without a date are dropped before sorting, so they never reach the report or the
        // recent-activity date.
        entries.removeIf(entry -> entry.getActivity().getDate() == null);
        Collections.sort(entries);
        return mergeEdits(entries);
    }

    /**
     * The state change, its due dates, and the decisions and (un)assignments of the approval checks made in it.
     */
    private void addStateEntries(List<ActivityEntry> entries, PageState state, List<ApprovalCheck> checks) {
        entries.add(ActivityEntry.create(state, state));
        for (DueDateRecord dueDate : state.getDueDateHistory()) {
            entries.add(ActivityEntry.create(dueDate, state));
        }
        for (ApprovalCheck check : checks) {
            if (check.getStateId() != state.getId()) {
                continue;
            }
            for (Approver approver : check.getApprovers()) {
                if (approver.getDate() != null) {
                    entries.add(ActivityEntry.create(approver, state, check));
                }
            }
            for (ApprovalCheck.AssigneeHistory assignment : check.getAssigneeHistory()) {
                entries.add(ActivityEntry.create(assignment, state, check));
            }
        }
    }

    /**
     * The task's creation (with its first assignment), later assignments, due dates (and their expiry), completions and
     * deletion.
     */
    private void addTaskEntries(List<ActivityEntry> entries, PageState state, PageTask task, boolean currentState) {
        ActivityEntry created = ActivityEntry.create(task, state, currentState);
        List<Assignment> assignments = task.getAssignments();
        for (int i = 0; i < assignments.size(); i++) {
            // A first assignment made at the same moment as the task is shown as part of the
            // creation entry; for example a task created and assigned at 10:00 gives one entry,
            // and a reassignment at 11:00 gives a separate one. Only index 0 can be folded in.
            if (i == 0 && Objects.equals(assignments.get(0).getDate(), task.getDate())) {
                created.addActivity(assignments.get(0));
            } else {
                entries.add(ActivityEntry.create(assignments.get(i), state, task));
            }
        }
        // The creation entry is added after its assignments are collected; the position in the
        // list does not matter because everything is sorted later.
        entries.add(created);
        String workflowsUsername = null;
        for (DueDateRecord dueDate : task.getDueDateHistory()) {
            entries.add(ActivityEntry.create(dueDate, state, task));
            // An expiry entry is added only for records whose expiry fired and that still have a
            // due date.
            if (dueDate.isExpiryTriggered() && dueDate.getDueDate() != null) {
                // The add-on user name is looked up only once per task, and only when some due
                // date record has triggered an expiry.
                if (workflowsUsername == null) {
                    workflowsUsername = workflowUserAccessor.getAddonUser().getName();
                }
                entries.add(ActivityEntry.create(new DueDateRecordExpiredActivity(dueDate, workflowsUsername), state, task));
            }
        }
        for (TaskCompletion completion : task.getCompletions()) {
            entries.add(ActivityEntry.create(completion, state, task));
        }
        if (task.getDeletion() != null) {
            entries.add(ActivityEntry.create(task.getDeletion(), state, task));
        }
    }

    /**
     * The state the page was in at the date: the latest one started at or before it.
     */
    private static PageState stateAt(List<PageState> states, Date date) {
        PageState found = null;
        for (PageState state : states) {
            // The loop keeps the last matching state in list order, so with chronologically
            // ordered states started on days 1, 5 and 9 an edit on day 6 gets the day-5 state. A
            // null edit date or an edit before the first state gives null.
            if (date != null && state.getDate() != null && !state.getDate().after(date)) {
                found = state;
            }
        }
        return found;
    }

    /**
     * Joins an edit into the edit entry just before it when they are similar (same state, day and user).
     */
    private static List<ActivityEntry> mergeEdits(List<ActivityEntry> sorted) {
        List<ActivityEntry> merged = new ArrayList<>();
        TimeZone timeZone = TimeZone.getDefault();
        for (ActivityEntry entry : sorted) {
            // Only the entry directly before can absorb an edit, so any other entry sorted between
            // two edits, such as a comment, splits them into separate entries.
            ActivityEntry previous = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (previous != null && previous.getActivity() instanceof ModificationActivity && entry.getActivity() instanceof ModificationActivity
                    && previous.isSimilar(entry, timeZone)) {
                // The absorbed edit is added to the first entry of the run, so later edits in the
                // run are compared with that first entry. For example three edits by one user at
                // 9:00, 10:00 and 11:00 on one day in one state become one entry holding three
                // activities.
                previous.addActivity(entry.getActivity());
            } else {
                merged.add(entry);
            }
        }
        return merged;
    }

    /**
     * The most recent entries (the first ones when ascending) up to the options' maximum, in the options' order.
     */
    private static List<ActivityEntry> limit(List<ActivityEntry> sorted, ActivityReportOptions options) {
        // A copy is made so reversing does not reorder the caller's list.
        List<ActivityEntry> ordered = new ArrayList<>(sorted);
        if (options.isDescending()) {
            Collections.reverse(ordered);
        }
        // A zero or negative maximum gives an empty report. For example five entries, descending
        // and a maximum of 2, reverse the list and keep the two latest.
        int max = Math.max(0, options.getMaxEntries());
        // The sublist is copied so the result does not depend on the reversed list behind it.
        return max < ordered.size() ? new ArrayList<>(ordered.subList(0, max)) : ordered;
    }

    /**
     * Groups consecutive entries that start on the same day in the default time zone into one day
     * entry. Because the input is sorted by date in either direction, each day appears in one
     * group only; on unsorted input a day could appear more than once.
     */
    private static List<ActivityReportEntry> groupByDay(List<ActivityEntry> entries) {
        List<ActivityReportEntry> days = new ArrayList<>();
        TimeZone timeZone = TimeZone.getDefault();
        for (ActivityEntry entry : entries) {
            Date day = entry.getFromDateStartOfDay(timeZone).toDate();
            ActivityReportEntry last = days.isEmpty() ? null : days.get(days.size() - 1);
            // Days are compared as start-of-day dates, so entries at 08:00 and 17:30 on one day
            // share a group.
            if (last == null || !last.getDay().equals(day)) {
                last = new ActivityReportEntry(day);
                days.add(last);
            }
            last.getActivityEntries().add(entry);
        }
        return days;
    }
}
