package com.brineren.confluence.states.model;

import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.model.ValueReference;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workflow element with a "duedate" parameter: a period ("2 weeks"), a fixed date in
 * {@link TimerUtils#DEFAULT_FORMAT} or a value reference ("@Review period@"). The due date becomes
 * the element's implicit "Due date" timer; timers declared in the body are kept beside it.
 */
public abstract class DueDateWorkflowElement extends WorkflowElement {
    private static final Logger log = LoggerFactory.getLogger(DueDateWorkflowElement.class);

    private static final long serialVersionUID = 1L;

    protected List<Timer> timers = new ArrayList<>();
    private String dueDate;
    private Timer dueDateTimer;

    @SuppressWarnings("rawtypes")
    public DueDateWorkflowElement(List conditions) {
        super(conditions);
    }

    /**
     * The due date as written in the markup, or null.
     */
    public String getDueDate() {
        return dueDate;
    }

    /**
     * Sets the due date text and derives the implicit due date timer from it. Text that is neither
     * a period, a date nor a value reference is kept but gives no timer.
     */
    public void setDueDate(String dueDate) {
        this.dueDate = StringUtils.isBlank(dueDate) ? null : dueDate.trim();
        this.dueDateTimer = makeDueDateTimer(this.dueDate);
    }

    /**
     * The timer derived from the due date, or null without a usable due date.
     */
    public Timer getDueDateTimer() {
        return dueDateTimer;
    }

    public List<Timer> getTimers() {
        return timers;
    }

    private static Timer makeDueDateTimer(String dueDate) {
        if (dueDate == null) {
            return null;
        }
        Timer timer = null;
        if (ValueReference.isValueReference(dueDate)) {
            timer = new Timer(Timer.DUE_DATE_TIMERNAME, dueDate.substring(1, dueDate.length() - 1).trim());
        } else {
            try {
                timer = new Timer(Timer.DUE_DATE_TIMERNAME, TimerUtils.DEFAULT_FORMAT.parseDateTime(dueDate).toDate());
            } catch (IllegalArgumentException notADate) {
                try {
                    Period period = TimerUtils.parsePeriod(dueDate);
                    timer = new Timer(Timer.DUE_DATE_TIMERNAME, period);
                } catch (IllegalArgumentException notAPeriod) {
                    log.warn("due date '{}' is neither a date, a period nor a value reference", dueDate);
                }
            }
        }
        if (timer != null) {
            timer.setImplicit(true);
        }
        return timer;
    }
}
