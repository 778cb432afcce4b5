package com.brineren.confluence.states.model;

import com.brineren.confluence.timers.TimerUtils;

import java.util.Date;
import java.util.Objects;

/**
 * A timer running on a page state: it is due at a date and records when it fired. Only an active
 * timer fires; a timer that was replaced or cancelled stays in the state as inactive.
 */
public class PageStateTimer {

    private final String name;
    private Date dueDate;
    private Date fired;
    private boolean active;

    public PageStateTimer(String name, Date dueDate) {
        this(name, dueDate, null, true);
    }

    public PageStateTimer(String name, Date dueDate, Date fired, boolean active) {
        this.name = name;
        this.dueDate = dueDate;
        this.fired = fired;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * When the timer fired, or null while it has not.
     */
    public Date getFired() {
        return fired;
    }

    public void fire(Date date) {
        this.fired = date;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageStateTimer that = (PageStateTimer) o;
        return active == that.active && Objects.equals(name, that.name) && Objects.equals(dueDate, that.dueDate)
                && Objects.equals(fired, that.fired);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dueDate, fired, active);
    }

    @Override
    public String toString() {
        return "PageStateTimer{name='" + name + "', due=" + TimerUtils.logDate(dueDate)
                + (fired != null ? ", fired=" + TimerUtils.logDate(fired) : "") + ", active=" + active + "}";
    }
}
