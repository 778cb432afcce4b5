/*
 * Serializable value object for one workflow listed by a remote repository, holding its ids, URLs,
 * version, optional description and body, and its categories. Categories are appended with
 * addCategory and merged into a caller's set with addCategories, which
 * RemoteWorkflowsRepository.add uses to collect the categories of the workflows it holds.
 */
package com.brineren.confluence.workflowcontainer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RemoteWorkflow implements Serializable {
    private String id;
    private String name;
    private String description;
    private int version;
    private String body;
    private String chartUrl;
    private String workflowUrl;
    private List<RemoteWorkflowCategory> categories;

    /**
     * Description and body are not taken here and stay null until their setters run; categories
     * start empty.
     */
    public RemoteWorkflow(String id, String name, int version, String chartUrl, String workflowUrl) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.chartUrl = chartUrl;
        this.workflowUrl = workflowUrl;
        this.categories = new ArrayList<>();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }

    public String getBody() {
        return body;
    }

    public List<RemoteWorkflowCategory> getCategories() {
        return categories;
    }

    public String getChartUrl() {
        return chartUrl;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addCategory(String id, String name, String description) {
        this.categories.add(new RemoteWorkflowCategory(id, name, description));
    }

    /**
     * Copies this workflow's categories into the caller's set, mutating it; whether a category is
     * already present is decided by the set's contains, so by RemoteWorkflowCategory equality.
     */
    public void addCategories(Set<RemoteWorkflowCategory> repositoryCategories) {
        for (RemoteWorkflowCategory category : this.categories) {
            if (!repositoryCategories.contains(category)) {
                repositoryCategories.add(category);
            }
        }
    }

    /**
     * Compares the argument against category ids, not names, using case-sensitive equals; no
     * match, including a null argument, returns false.
     */
    public boolean hasCategory(String category) {
        for (RemoteWorkflowCategory workflowCategory : this.categories) {
            if (workflowCategory.getId().equals(category)) {
                return true;
            }
        }
        return false;
    }

}
