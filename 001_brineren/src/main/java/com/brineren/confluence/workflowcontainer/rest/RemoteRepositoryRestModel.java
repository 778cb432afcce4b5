/*
 * Flattens a RemoteWorkflowsRepository into a JSON-friendly tree of public fields: a status, a UTC
 * timestamp, and one Workflow per remote workflow with its categories and the states obtained by
 * rendering its body. buildFrom is the only builder. The nested Workflow, State and Category
 * classes are plain holders, with empty constructors for frameworks that create objects
 * reflectively. A workflow whose body cannot be rendered is still listed, with states set to null.
 */
package com.brineren.confluence.workflowcontainer.rest;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRepositoryRestModel implements Serializable {

    private final static Logger log = LoggerFactory.getLogger(RemoteRepositoryRestModel.class);

    public String status;

    public String date;

    public List<Workflow> workflows;

    public static class Workflow implements Serializable {
        public String id;

        public String name;

        public String description;

        public String body;

        public int version;

        public String link;

        public List<Category> categories;

        /**
         * Null when rendering failed, which clients must tell apart from an empty list.
         */
        public List<State> states;

        public Workflow() {
        }

        public Workflow(String id, String name, String description, String body, int version, String link, List<Category> categories, List<State> states) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.body = body;
            this.version = version;
            this.link = link;
            this.categories = categories;
            this.states = states;
        }

    }

    public static class State implements Serializable {
        public String name;

        public String description;

        public String colour;

        public Boolean hideFromPath;

        /**
         * Keys are outcome names such as approved or submitted; values are target state names.
         */
        public Map<String, String> transitions;

        public State() {
        }

        public State(String name, String description, String colour, Boolean hideFromPath, Map<String, String> transitions) {
            this.name = name;
            this.description = description;
            this.colour = colour;
            this.hideFromPath = hideFromPath;
            this.transitions = transitions;
        }

    }

    public static class Category implements Serializable {
        public String id;

        public String name;

        public String description;

        public Category() {
        }

        public Category(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Collects outgoing transitions, adding a key only for a non-null target. A state with
     * approved target Published and rejected target Draft gives {approved=Published,
     * rejected=Draft}, in HashMap order. submitted takes the name of the submit state object
     * rather than a stored name.
     */
    private static Map<String, String> buildTransitionMapFromState(com.brineren.confluence.states.model.State s) {
        Map<String, String> transitions = new HashMap<>();
        if (s.getApprovedStateName() != null) {
            transitions.put("approved", s.getApprovedStateName());
        }

        if (s.getRejectedStateName() != null) {
            transitions.put("rejected", s.getRejectedStateName());
        }

        if (s.getUpdatedStateName() != null) {
            transitions.put("updated", s.getUpdatedStateName());
        }

        if (s.getCompletedStateName() != null) {
            transitions.put("completed", s.getCompletedStateName());
        }

        if (s.getExpiredStateName() != null) {
            transitions.put("expired", s.getExpiredStateName());
        }

        if (s.getSubmitState() != null) {
            transitions.put("submitted", s.getSubmitState().getName());
        }

        return transitions;
    }

    /**
     * The repository passed in must not be null. The date pattern prints UTC with a literal Z, so
     * a repository time of 14:10:00 UTC becomes ...T14:10:00Z. Categories are copied field by
     * field; states come from renderWorkflow on the body, and each rendered state is mapped
     * together with its transition map.
     */
    public static RemoteRepositoryRestModel buildFrom(WorkflowContainerManager workflowContainerManager, RemoteWorkflowsRepository remoteRepository) {
        RemoteRepositoryRestModel model = new RemoteRepositoryRestModel();
        model.status = remoteRepository.getStatus();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // the repository has no date when it could not be loaded
        model.date = remoteRepository.getDate() != null ? dateFormat.format(remoteRepository.getDate()) : null;
        model.workflows = remoteRepository.stream().map(w -> {
            List<Category> categories = w.getCategories().stream().map(c -> new Category(c.getId(), c.getName(), c.getDescription())).collect(Collectors.toList());
            try {
                List<State> states = workflowContainerManager.renderWorkflow(w.getBody()).getStatesContainer().getStates().stream().map(s -> new State(s.getName(), s.getDescription(), s.getColour(), s.isHideFromPath(), buildTransitionMapFromState(s))).collect(Collectors.toList());
                return new Workflow(w.getId(), w.getName(), w.getDescription(), w.getBody(), w.getVersion(), w.getWorkflowUrl(), categories, states);
            } catch (WorkflowException ex) {
                log.error("Error fetching states", ex);
                return new Workflow(w.getId(), w.getName(), w.getDescription(), w.getBody(), w.getVersion(), w.getWorkflowUrl(), categories, null);
            }
        }).collect(Collectors.toList());
        return model;
    }
}
