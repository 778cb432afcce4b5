package com.brineren.confluence.states.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One change of a due date: who set it and when (the activity), and the due date set. A null due
 * date records that the due date was removed. The expiry flag notes that the expiry of this due
 * date has already been announced.
 */
public class DueDateRecord extends Activity {

    private Date dueDate;
    private boolean expiryTriggered;

    public DueDateRecord() {
    }

    public DueDateRecord(String performer, Date date, Date dueDate) {
        super(performer, date);
        this.dueDate = dueDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * True when a due date is set and has passed.
     */
    public boolean isExpired() {
        return dueDate != null && dueDate.getTime() < System.currentTimeMillis();
    }

    public boolean isExpiryTriggered() {
        return expiryTriggered;
    }

    public void setExpiryTriggered(boolean expiryTriggered) {
        this.expiryTriggered = expiryTriggered;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "duedaterecord";
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> map = new HashMap<>();
        if (dueDate != null) {
            map.put("duedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z").format(dueDate));
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DueDateRecord that = (DueDateRecord) o;

        if (expiryTriggered != that.expiryTriggered) return false;
        return Objects.equals(dueDate, that.dueDate);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (dueDate != null ? dueDate.hashCode() : 0);
        result = 31 * result + (expiryTriggered ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "due date: " + dueDate + (expiryTriggered ? " (expiry triggered)" : "") + ", set " + Activity.toString(this);
    }
}
