/*
 * Turns a loaded remote workflow repository into a field-bound REST view. The constructor copies
 * the repository's status and flag, formats its two dates, and wraps and sorts every category. It
 * then wraps the workflows that pass the category filter, asking the installed predicate about
 * each kept workflow by name. The nested classes each copy one workflow or category.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowCategory;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The remote workflow repository as the space admin REST resource returns it: its status, dates
 * (UTC, ISO 8601), all of its categories, and the workflows of the chosen category, each marked
 * when a space workflow of the same name is already installed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestRemoteWorkflowsRepository {
    public String status;
    public String date;
    public String loadTime;
    public boolean learnMoreEnabled;
    /**
     * Echoed as given, so it may be null or blank, meaning no filter was applied.
     */
    public String category;
    public List<RestRemoteWorkflowCategory> categories = new ArrayList<>();
    public List<RestRemoteWorkflow> workflows = new ArrayList<>();

    public RestRemoteWorkflowsRepository() {
    }

    /**
     * @param repository the loaded repository
     * @param category a category id to keep only its workflows; null or blank keeps them all
     * @param installed tells whether a workflow of that name is already installed
     */
    public RestRemoteWorkflowsRepository(RemoteWorkflowsRepository repository, String category, Predicate<String> installed) {
        this.status = repository.getStatus();
        this.date = format(repository.getDate());
        this.loadTime = format(repository.getLoadTime());
        this.learnMoreEnabled = repository.isLearnMoreEnabled();
        this.category = category;
        for (RemoteWorkflowCategory remoteCategory : repository.getCategories()) {
            categories.add(new RestRemoteWorkflowCategory(remoteCategory));
        }
        // Null names sort as the empty string, so they come first. Case is ignored, so "beta"
        // precedes "Gamma"; List.sort is stable, so ties keep repository order.
        categories.sort(Comparator.comparing(c -> c.name == null ? "" : c.name, String.CASE_INSENSITIVE_ORDER));
        // The repository itself is iterated for its workflows. A category of only spaces counts as
        // blank and keeps every workflow.
        for (RemoteWorkflow remoteWorkflow : repository) {
            if (category == null || category.trim().isEmpty() || remoteWorkflow.hasCategory(category)) {
                // The predicate runs only for workflows that pass the filter, once each.
                workflows.add(new RestRemoteWorkflow(remoteWorkflow, installed.test(remoteWorkflow.getName())));
            }
        }
    }

    private static String format(Date date) {
        // A missing date stays null rather than becoming a formatted string.
        if (date == null) {
            return null;
        }
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // literal 'Z' is correct only because the zone is set to UTC below, e.g. epoch 0 gives
        // "1970-01-01T00:00:00Z". Milliseconds are dropped.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestRemoteWorkflow {
        public String id;
        public String name;
        public String description;
        public String body;
        public int version;
        public String chartUrl;
        public String workflowUrl;
        public List<String> categories = new ArrayList<>();
        public boolean installed;

        /**
         * The no-argument constructor is needed for JAXB binding.
         */
        public RestRemoteWorkflow() {
        }

        public RestRemoteWorkflow(RemoteWorkflow remoteWorkflow, boolean installed) {
            this.id = remoteWorkflow.getId();
            this.name = remoteWorkflow.getName();
            this.description = remoteWorkflow.getDescription();
            this.body = remoteWorkflow.getBody();
            this.version = remoteWorkflow.getVersion();
            this.chartUrl = remoteWorkflow.getChartUrl();
            this.workflowUrl = remoteWorkflow.getWorkflowUrl();
            // Only category ids are kept; a client finds their names in the repository's top-level
            // categories list.
            for (RemoteWorkflowCategory remoteCategory : remoteWorkflow.getCategories()) {
                categories.add(remoteCategory.getId());
            }
            this.installed = installed;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestRemoteWorkflowCategory {
        public String id;
        public String name;
        public String description;

        public RestRemoteWorkflowCategory() {
        }

        public RestRemoteWorkflowCategory(RemoteWorkflowCategory category) {
            this.id = category.getId();
            this.name = category.getName();
            this.description = category.getDescription();
        }
    }
}
