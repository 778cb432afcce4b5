/*
 * Accepts an ISO local date-time string only while the current local time is still before that
 * moment plus seven days. Parsing uses the default ISO format, and any parse failure, including a
 * null input, yields false.
 */
package com.brineren.confluence.workflow.rules.validation;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Verifies that fewer than seven days have passed since the given date
 */
@Component
public class IsInSevenDaysPeriod implements VerificationRule<String> {

    private static final Logger log = LoggerFactory.getLogger(IsInSevenDaysPeriod.class);

    @Override
    public boolean validate(String date) {
        return dateIsInsideSevenDaysInterval(date);
    }

    private boolean dateIsInsideSevenDaysInterval(String dateSeenString) {
        try {
            LocalDateTime savedShownDate = LocalDateTime.parse(dateSeenString);
            // The comparison is strict. At exactly seven days after the parsed moment the rule
            // already fails, and any future date passes.
            LocalDateTime pageShownAfterSevenDays = savedShownDate.plus(7, ChronoUnit.DAYS);
            return LocalDateTime.now().isBefore(pageShownAfterSevenDays);
        } catch (Exception e) {
            log.debug("Cannot parse date {} , {}", dateSeenString, e);
            return false;
        }
    }
}
