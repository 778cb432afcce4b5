/*
 * Defines a named timer that yields a due date from one of three sources: a fixed instant, a fixed
 * period added to the current time, or the name of a parameter whose value is parsed as a period
 * when a ParameterResolver is supplied. Timer names are restricted to letters, digits and spaces
 * at construction. Implicit timers are skipped when writing macros.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ParameterResolver;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timer extends WorkflowElement implements Macroable {

    private static final Logger log = LoggerFactory.getLogger(Timer.class);

    public static final String DUE_DATE_TIMERNAME = "Due date";

    public final static DateTimeFormatter FORMATTER = TimerUtils.DEFAULT_FORMAT;


    private final String name;
    private Date instant;
    private Period period;
    private String periodReference;
    private boolean isImplicit;

    /**
     * Every public constructor passes through here, so an invalid name fails before any other
     * field is set.
     */
    private Timer(String name) {
        super(null);
        if (!isValidName(name)) throw new IllegalArgumentException("invalid timer name " + name);
        this.name = name;
    }

    public Timer(String name, Date instant) {
        this(name);
        this.instant = instant;
    }

    public Timer(String name, Period period) {
        this(name);
        this.period = period;
    }

    /**
     * The count and period name are turned into a Period by TimerUtils, so this ends up the same
     * as the period constructor.
     */
    public Timer(String name, int count, String namedPeriod) {
        this(name, TimerUtils.parsePeriod(count, namedPeriod));
    }

    public Timer(String name, String periodReference) {
        this(name);
        this.periodReference = periodReference;
    }

    public boolean isImplicit() {
        return isImplicit;
    }

    public void setImplicit(boolean implicit) {
        isImplicit = implicit;
    }

    /**
     * Only timers without a fixed period let a due date be chosen; a timer with just an instant or
     * a period reference still counts as selectable.
     */
    public boolean isSelectable() {
        return period == null;
    }

    /**
     * A null period falls back to one day after the given date.
     */
    private Date getDueDate(Period period, Date date) {
        DateTime dateTime = new DateTime(date);
        if (period != null) {
            return dateTime.plus(period).toDate();
        } else {
            return dateTime.plusDays(1).toDate();
        }
    }

    /**
     * Sources are tried in order: instant, then period counted from now, then the referenced
     * parameter. Example: a parameter value that parses to a two-day period yields now plus two
     * days. A blank value, a missing resolver or a parse error, which is logged, falls through to
     * the current time.
     */
    public Date getDueDate(final ParameterResolver parameterResolver, AbstractPage page) {
        if (instant != null) {
            return instant;
        }
        if (period != null) {
            return getDueDate(period, new Date());
        }
        if (periodReference != null && parameterResolver != null) {
            String strPeriod = parameterResolver.getParameterValue(page, periodReference);
            if (StringUtils.isNotBlank(strPeriod)) {
                try {
                    Period dueDatePeriod = TimerUtils.parsePeriod(strPeriod);
                    return getDueDate(dueDatePeriod, new Date());
                } catch (Exception e) {
                    log.error("Error processing date {}", e.getMessage(), e);
                }
            }
        }
        return new Date(); // now
    }

    /**
     * Passes no resolver, so a period reference is never resolved here and such a timer prints the
     * current time.
     */
    public String getDueDateAsString(AbstractPage page) {
        return FORMATTER.print(new DateTime(getDueDate(null, page)));
    }

    /**
     * An empty name passes; a null name throws NullPointerException from toCharArray.
     */
    public static boolean isValidName(String name) {
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != ' ') {
                return false;
            }
        }
        return true;
    }

    public TimerUtils.SimpleDuration getDuration() {
        return TimerUtils.periodToDuration(period);
    }

    /**
     * Writes only the name and the period; an instant or period reference is not carried into the
     * macro.
     */
    public SerializableMacro toMacro() {
        if (isImplicit()) return null;
        SerializableMacro macro = new SerializableMacro("timer");
        macro.addParameter(name);
        if (period != null) {
            macro.addParameter("period", TimerUtils.periodToString(period));
        }
        return macro;
    }

    public String toString() {
        return "Timer{" +
                "name='" + name + "'" +
                (period != null ? ", period=" + TimerUtils.periodToString(period) : "periodReference=" + periodReference) +
                ", isImplicit=" + isImplicit
                + "}";
    }

    public String getName() {
        return name;
    }

    public void setInstant(Date instant) {
        this.instant = instant;
    }

    public Date getInstant() {
        return instant;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriodReference(String periodReference) {
        this.periodReference = periodReference;
    }

    public String getPeriodReference() {
        return periodReference;
    }
}
