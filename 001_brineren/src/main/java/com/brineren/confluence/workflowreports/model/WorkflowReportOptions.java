/*
 * Mutable holder of the search criteria for a legacy report. The state, label and filter-term
 * setters turn null into an empty collection, so those three getters never return null, while the
 * space key, parent id, maximum entries and sort may stay null.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a legacy workflow report looks for: pages of a space (comma separated keys allowed), in
 * some states, with some labels, under a parent, matching extra field terms.
 */
public class WorkflowReportOptions {

    private String spaceKey;
    /**
     * Setters store the list they are given, not a copy, so later changes by the caller show
     * through here.
     */
    private List<String> stateNames = new ArrayList<>();
    private List<Label> labels = new ArrayList<>();
    /**
     * Read alongside labels; it defaults to false.
     */
    private boolean mustHaveAllLabels;
    private String parentId;
    /**
     * Insertion order is kept, so terms are read in the order they were put in.
     */
    private Map<String, String> filterTerms = new LinkedHashMap<>();
    /**
     * A boxed Integer, so it is null until a value is set.
     */
    private Integer maxEntries;
    private SearchSort searchSort;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public List<String> getStateNames() {
        return stateNames;
    }

    public void setStateNames(List<String> stateNames) {
        this.stateNames = stateNames == null ? new ArrayList<>() : stateNames;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels == null ? new ArrayList<>() : labels;
    }

    public boolean isMustHaveAllLabels() {
        return mustHaveAllLabels;
    }

    public void setMustHaveAllLabels(boolean mustHaveAllLabels) {
        this.mustHaveAllLabels = mustHaveAllLabels;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Map<String, String> getFilterTerms() {
        return filterTerms;
    }

    public void setFilterTerms(Map<String, String> filterTerms) {
        this.filterTerms = filterTerms == null ? new LinkedHashMap<>() : filterTerms;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(Integer maxEntries) {
        this.maxEntries = maxEntries;
    }

    /**
     * The order of the report's pages; null for the search's own order.
     */
    public SearchSort getSearchSort() {
        return searchSort;
    }

    public void setSearchSort(SearchSort searchSort) {
        this.searchSort = searchSort;
    }
}
