package com.brineren.confluence.workflowreports.model.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * The document statistics: how many pages with a workflow were counted, and how many of them are in each state and
 * each workflow (most first).
 */
public class DocumentStatsReport {

    private final int total;
    private final List<Count> states = new ArrayList<>();
    private final List<Count> workflows = new ArrayList<>();

    public DocumentStatsReport(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public List<Count> getStates() {
        return states;
    }

    public List<Count> getWorkflows() {
        return workflows;
    }

    /**
     * The pages of one state or workflow, with the state's colour (null for a workflow) and their share of the total
     * in whole percent.
     */
    public static class Count {
        private final String name;
        private final String colour;
        private final int count;
        private final int percentage;

        public Count(String name, String colour, int count, int total) {
            this.name = name;
            this.colour = colour;
            this.count = count;
            this.percentage = total == 0 ? 0 : Math.round(100f * count / total);
        }

        public String getName() {
            return name;
        }

        public String getColour() {
            return colour;
        }

        public int getCount() {
            return count;
        }

        public int getPercentage() {
            return percentage;
        }
    }
}
