// Stand-in for the cloud migration assistant's description of an app's pre-migration check: its id, title and the
// texts of its steps to resolve, by key.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CheckSpec {
    private final String checkId;
    private final String title;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.stepsToResolve = stepsToResolve == null ? null : new LinkedHashMap<>(stepsToResolve);
    }

    public String getCheckId() {
        return checkId;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getStepsToResolve() {
        return stepsToResolve == null ? Collections.emptyMap() : Collections.unmodifiableMap(stepsToResolve);
    }

    /** what is missing: an id, a title, steps to resolve, or a text of one of them */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (checkId == null || checkId.trim().isEmpty()) {
            errors.add("checkId is blank");
        }
        if (title == null || title.trim().isEmpty()) {
            errors.add("title is blank");
        }
        if (stepsToResolve == null) {
            errors.add("stepsToResolve is missing");
        } else {
            stepsToResolve.forEach((key, text) -> {
                if (text == null || text.trim().isEmpty()) {
                    errors.add("steps to resolve " + key + " are blank");
                }
            });
        }
        return errors;
    }
}
