/*
 * Records one assignment activity on a workflow: the performer and date kept by Activity, plus an
 * optional single assignee, a comma-separated groups string, an optional role name and a due date.
 * Helper methods combine assignee and groups into name lists, test a user case-insensitively, and
 * expose the due date as a formatted attribute. Two notions of sameness exist: equals and hashCode
 * cover the Activity state, assignee, groups and due date, while isSimilar compares only assignee
 * and groups.
 */
package com.brineren.confluence.states.model;

import com.brineren.confluence.util.MiscUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Assignment extends Activity implements com.brineren.workflow.model.Assignment {

    private String assignee;
    @Nullable
    private String rolename;
    private String groups;
    private Date dueDate;

    public Assignment() {
    }

    public Assignment(String performer, Date date, String assignee, String rolename, String groups, Date dueDate) {
        super(performer, date);
        this.assignee = assignee;
        this.rolename = rolename;
        this.groups = groups;
        this.dueDate = dueDate;
    }

    /**
     * Get the assigned role name
     * @return role name, may be null
     */
    @Nullable
    public String getRolename() {
        return rolename;
    }

    /**
     * Set the assigned role name
     * @param rolename role name, may be null
     */
    public void setRolename(@Nullable String rolename) {
        this.rolename = rolename;
    }

    /**
     * The assignee comes first, then the performer, joined by a comma; a blank assignee yields the
     * performer alone.
     */
    public String getAssignerAndAssignees() {
        if (StringUtils.isBlank(assignee)) {
            return getPerformer();
        } else {
            return assignee + "," + getPerformer();
        }
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    /**
     * Matches only the single assignee, ignoring case; groups are not checked, and a null assignee
     * never matches.
     */
    public boolean isUserAssigned(String userName) {
        return assignee != null && assignee.equalsIgnoreCase(userName);
    }

    public List<String> getGroupNames() {
        // Returns a new modifiable list, so callers may change it without touching the stored
        // groups string.
        return new ArrayList<>(Arrays.asList(MiscUtils.splitAndTrim(groups)));
    }

    /**
     * The separator is only written after the first entry, so the result has no leading comma, and
     * a blank assignee leaves just the group names.
     */
    public String getAssigneeNames() {
        StringBuilder sb = new StringBuilder();
        String separator = "";
        if (StringUtils.isNotBlank(assignee)) {
            sb.append(assignee);
            separator = ",";
        }
        for (String group : MiscUtils.splitAndTrim(groups)) {
            sb.append(separator).append(group);
            separator = ",";
        }
        return sb.toString();
    }

    public boolean hasAssignees() {
        return StringUtils.isNotBlank(assignee) || StringUtils.isNotBlank(groups);
    }

    /**
     * Looser than equals, because it ignores the due date and the Activity fields that equals also
     * checks.
     */
    public boolean isSimilar(Assignment that) {
        if (that == null) return false;

        if (!Objects.equals(groups, that.groups)) return false;
        return Objects.equals(assignee, that.assignee);

    }

    /**
     * Shifts dueDate forward by the current time of day
     */
    public void syncDueDateTime() {
        // Adds the milliseconds elapsed since local midnight now to the stored due date, in the
        // system time zone. A due date at 00:00 with a current time of 14:30 becomes 14:30 that
        // day, while a due date already at 10:00 would move to 00:30 the next day.
        if (dueDate == null) return;

        LocalDateTime newDueDate = dueDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

        ZonedDateTime dateTime = new Date().toInstant().atZone(ZoneId.systemDefault());
        long millisOfDay = Duration.between(
                LocalDateTime.of(dateTime.toLocalDate(), LocalDateTime.MIN.toLocalTime()),
                dateTime.toLocalDateTime()).toMillis();

        dueDate = Date.from(newDueDate.plus(Duration.ofMillis(millisOfDay)).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Assignment.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Assignment that = (Assignment) o;

        if (!Objects.equals(dueDate, that.dueDate)) return false;
        if (!Objects.equals(groups, that.groups)) return false;
        return Objects.equals(assignee, that.assignee);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps the two consistent.
        int result = super.hashCode();
        result = 31 * result + (assignee != null ? assignee.hashCode() : 0);
        result = 31 * result + (groups != null ? groups.hashCode() : 0);
        result = 31 * result + (dueDate != null ? dueDate.hashCode() : 0);
        return result;
    }

    @Override
    public Map<String, String> getAttributes() {
        // Yields an empty map when no due date is set; the format includes milliseconds and the
        // time-zone name.
        Map<String, String> map = new HashMap<>();
        if (dueDate != null) {
            map.put("duedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z").format(dueDate));
        }

        return map;
    }

    @Override
    public String getActivityKey() {
        return "assignment";
    }

    @Override
    public String getActivityId() {
        // Constant, so every assignment reports the same id.
        return "0";
    }

    @Override
    @Deprecated
    public List<String> getAssigneesUserNames() {
        // A one-element list holding the assignee, which is null when none is set.
        return Collections.singletonList(getAssignee());
    }

    @Override
    public String toString() {
        return "assignee: " + getAssignee() + ", assigned groups: " + getGroups() + ", assigned " + Activity.toString(this);
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getGroups() {
        return groups;
    }

    public Date getDueDate() {
        return dueDate;
    }

}
