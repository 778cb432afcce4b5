package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.brineren.workflow.model.AttachmentVersion;
import com.brineren.workflow.model.Rejection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One entry of a page's workflow state history: the page entered the state named here, by the
 * performer at the date, at a page version. It carries what happened while the page was in it:
 * assignments, tasks, timers and due date changes. Ids count up per page from 1, so the latest state
 * has the highest id.
 * <p>
 * The page is not stored with the state; the reader attaches it. Approvals and rejections are
 * not kept with the state either: its lists of them are empty.
 * </p>
 */
public class PageState extends AssignableActivity implements com.brineren.workflow.model.State, DueDateRecordAware {

    public static final String FINAL_STATUS = "final";

    private int id;
    private String state;
    private int version;
    private String description;
    private String colour;
    private String finalStatus;
    private boolean taskable;
    private boolean assignable;
    private boolean versionsCompleted;
    private StateChangeReason stateChangeReason;
    private final PageTasks pageTasks = new PageTasks();
    private final List<PageStateTimer> timers = new ArrayList<>();
    private DueDateRecord currentDueDate;
    private List<DueDateRecord> dueDateHistory = new ArrayList<>();
    private final List<PageStateAttachment> attachmentVersions = new ArrayList<>();

    private transient AbstractPage page;
    private final transient List<com.brineren.workflow.model.Approval> approvals = new ArrayList<>();
    private final transient List<Rejection> rejections = new ArrayList<>();

    public PageState(String stateName) {
        this.state = stateName;
    }

    public PageState(String stateName, String performer, Date date) {
        super(performer, date);
        this.state = stateName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The state's name.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getName() {
        return state;
    }

    /**
     * The page version at which the page entered the state.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int getContentVersion() {
        return version;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    /**
     * "final" when the state is the workflow's final (published) state, otherwise null.
     */
    public String getFinalStatus() {
        return finalStatus;
    }

    public void setFinalStatus(String finalStatus) {
        this.finalStatus = finalStatus;
    }

    @Override
    public boolean isPublished() {
        return FINAL_STATUS.equals(finalStatus);
    }

    @Override
    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    @Override
    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    @Override
    public boolean isVersionsCompleted() {
        return versionsCompleted;
    }

    public void setVersionsCompleted(boolean versionsCompleted) {
        this.versionsCompleted = versionsCompleted;
    }

    /**
     * Why the state was set, when not by the workflow itself; null for a normal transition.
     */
    public StateChangeReason getStateChangeReason() {
        return stateChangeReason;
    }

    public void setStateChangeReason(StateChangeReason stateChangeReason) {
        this.stateChangeReason = stateChangeReason;
    }

    /**
     * The tasks of the page while in this state; never null.
     */
    public PageTasks getPageTasks() {
        return pageTasks;
    }

    /**
     * The current tasks of the state, completed ones included and deleted ones left out.
     */
    @Override
    public List<PageTask> getTasks() {
        return pageTasks.get() != null ? pageTasks.get() : Collections.emptyList();
    }

    /**
     * The current tasks followed by the deleted ones.
     */
    @Override
    public List<PageTask> getAllTasks() {
        List<PageTask> all = new ArrayList<>(getTasks());
        if (pageTasks.getDeletedTasks() != null) {
            all.addAll(pageTasks.getDeletedTasks());
        }
        return all;
    }

    public List<PageStateTimer> getTimers() {
        return timers;
    }

    /**
     * Adds a timer and makes it the only active one.
     */
    public void addTimer(PageStateTimer timer) {
        for (PageStateTimer other : timers) {
            other.setActive(false);
        }
        timer.setActive(true);
        timers.add(timer);
    }

    /**
     * Cancels every timer of the state.
     */
    public void deactivateTimers() {
        for (PageStateTimer timer : timers) {
            timer.setActive(false);
        }
    }

    /**
     * The timer in force, fired or not, or null. With several active timers the latest wins.
     */
    public PageStateTimer getActiveTimer() {
        for (int i = timers.size() - 1; i >= 0; i--) {
            if (timers.get(i).isActive()) {
                return timers.get(i);
            }
        }
        return null;
    }

    /**
     * Marks a timer fired at the date: the active timer with the name, or the active timer when the
     * name is null. Returns the fired timer, or null when there is none.
     */
    public PageStateTimer fireTimer(Date date, String timerName) {
        PageStateTimer timer = null;
        if (timerName == null) {
            timer = getActiveTimer();
        } else {
            for (int i = timers.size() - 1; i >= 0 && timer == null; i--) {
                if (timers.get(i).isActive() && timerName.equals(timers.get(i).getName())) {
                    timer = timers.get(i);
                }
            }
        }
        if (timer != null) {
            timer.fire(date);
        }
        return timer;
    }

    /**
     * The due date of the timer in force; without a timer, the current due date, if any.
     */
    @Override
    public Date getExpirationDate() {
        PageStateTimer timer = getActiveTimer();
        if (timer != null) {
            return timer.getDueDate();
        }
        return getDueDate();
    }

    /**
     * The due date set on the state, or null.
     */
    @Override
    public Date getDueDate() {
        return currentDueDate != null ? currentDueDate.getDueDate() : null;
    }

    @Override
    public DueDateRecord getCurrentDueDate() {
        return currentDueDate;
    }

    @Override
    public void setCurrentDueDate(DueDateRecord currentDueDate) {
        this.currentDueDate = currentDueDate;
    }

    @Override
    public List<DueDateRecord> getDueDateHistory() {
        return dueDateHistory;
    }

    @Override
    public void setDueDateHistory(List<DueDateRecord> dueDateHistory) {
        this.dueDateHistory = dueDateHistory != null ? dueDateHistory : new ArrayList<>();
    }

    @Override
    public PageState addDueDateHistory(DueDateRecord dueDateRecord) {
        dueDateHistory.add(dueDateRecord);
        return this;
    }

    @Override
    public List<PageStateAttachment> getAttachmentVersions() {
        return attachmentVersions;
    }

    public void addAttachmentVersion(String attachmentId, int version) {
        attachmentVersions.add(new PageStateAttachment(attachmentId, version));
    }

    /**
     * Empty: approvals are kept apart from the state history.
     */
    @Override
    public List<com.brineren.workflow.model.Approval> getApprovals() {
        return approvals;
    }

    /**
     * Empty: rejections are kept apart from the state history.
     */
    @Override
    public List<Rejection> getRejections() {
        return rejections;
    }

    @Override
    public String getActivityId() {
        return Integer.toString(id);
    }

    @Override
    public String getActivityKey() {
        return "state";
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> map = new HashMap<>();
        map.put("state", state);
        map.put("id", Integer.toString(id));
        map.put("version", Integer.toString(version));
        if (finalStatus != null) {
            map.put("final", finalStatus);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PageState that = (PageState) o;

        if (id != that.id) return false;
        if (version != that.version) return false;
        return Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }

    @Override
    public String toString() {
        return "PageState{id=" + id + ", state='" + state + "', version=" + version
                + (finalStatus != null ? ", " + finalStatus : "")
                + (stateChangeReason != null ? ", reason=" + stateChangeReason : "")
                + ", " + Activity.toString(this) + "}";
    }

    /**
     * An attachment and the version it had when the page entered the state.
     */
    public static class PageStateAttachment implements AttachmentVersion {
        private final String attachmentId;
        private final int version;

        public PageStateAttachment(String attachmentId, int version) {
            this.attachmentId = attachmentId;
            this.version = version;
        }

        @Override
        public String getAttachmentId() {
            return attachmentId;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PageStateAttachment that = (PageStateAttachment) o;
            return version == that.version && Objects.equals(attachmentId, that.attachmentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(attachmentId, version);
        }
    }
}
