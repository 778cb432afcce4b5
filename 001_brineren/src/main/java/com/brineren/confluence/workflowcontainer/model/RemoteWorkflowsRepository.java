/*
 * List of remote workflows that also keeps the union of their categories, a status string and two
 * timestamps. Adding through add merges each workflow's categories into the shared set, get finds
 * an entry by id, and removeIfNotInCategory filters the list in place.
 */
package com.brineren.confluence.workflowcontainer.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RemoteWorkflowsRepository extends ArrayList<RemoteWorkflow> {
    private Date date;
    private Date loadTime;
    private Set<RemoteWorkflowCategory> categories;
    private String status;
    private boolean learnMoreEnabled;

    public RemoteWorkflowsRepository(Date date, boolean learnMoreEnabled) {
        this.date = date;
        this.learnMoreEnabled = learnMoreEnabled;
        this.categories = new HashSet<>();
    }

    /**
     * Only this overload collects categories; inherited insertion paths such as add(int, E) leave
     * the category set untouched.
     */
    @Override
    public boolean add(RemoteWorkflow remoteWorkflow) {
        remoteWorkflow.addCategories(this.categories);
        return super.add(remoteWorkflow);
    }

    public RemoteWorkflow get(String id) {
        for (RemoteWorkflow remoteWorkflow : this) {
            if (remoteWorkflow.getId().equals(id)) {
                return remoteWorkflow;
            }
        }
        return null;
    }

    /**
     * A blank or null id leaves the list unchanged; otherwise, for id "hr", only workflows with a
     * category id "hr" remain. The category set is not pruned.
     */
    public RemoteWorkflowsRepository removeIfNotInCategory(String categoryId) {
        if (!StringUtils.isNotBlank(categoryId)) {
            return this;
        }
        removeIf(remoteWorkflow -> !remoteWorkflow.hasCategory(categoryId));
        return this;
    }

    public Set<RemoteWorkflowCategory> getCategories() {
        return categories;
    }

    public Date getDate() {
        return date;
    }

    public Date getLoadTime() {
        return loadTime;
    }

    public void refreshLoadTime() {
        this.loadTime = new Date();
    }

    public String getStatus() {
        return status;
    }

    public boolean isLearnMoreEnabled() {
        return learnMoreEnabled;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
