/*
 * Reads the tasks property as one JSON object with a pending array and a completed array of task
 * objects; of the completed tasks, only the id is used. Each pending task assigned to the user
 * becomes an action built from its name, type, dueDate, createdBy and created fields, and the
 * content is attached to the result. displayName turns the creator's name into the assigner text.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's open tasks of a content: the pending tasks of its tasks property assigned to the user and not among its
 * completed tasks, with the task type's caption as details. A task the workflow itself created shows the app's name
 * as its assigner. Links stay relative to the context path, so the bootstrap manager's context path is not needed.
 */
public class TasksMapper implements DocumentActionsMapper {

    private static final Logger log = LoggerFactory.getLogger(TasksMapper.class);

    private final ObjectMapper jsonMapper;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final ComalaI18nBean comalaI18nBean;

    public TasksMapper(ObjectMapper jsonMapper, PageManager pageManager, UserAccessor userAccessor, BootstrapManager bootstrapManager,
                       WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean) {
        this.jsonMapper = jsonMapper;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public void map(ActionsSearchResult result, ConfluenceUser user, Content content, Map.Entry<String, JsonContentProperty> property) {
        // Any other property key, or a missing user, leaves the result untouched.
        if (user == null || !JsonContentPropertiesKeys.TASKS_CONTENT_PROPERTY_KEY.equals(property.getKey())) {
            return;
        }
        // A null page, for example for a removed content, ends the mapping with no actions.
        AbstractPage page = pageManager.getAbstractPage(content.getId().asLong());
        if (page == null) {
            return;
        }
        JsonNode tasks;
        try {
            // The whole property value is the root object. If parsing fails, the error is logged
            // and the content gets no task actions.
            tasks = jsonMapper.readTree(property.getValue().getValue().getValue());
        } catch (IOException e) {
            log.warn("unreadable tasks of " + page + ": " + e.getMessage());
            return;
        }
        // Collected first so that a task listed as both pending and completed is skipped. For
        // example, pending ids 1 and 2 with completed id 2 leave only task 1.
        Set<String> completed = new HashSet<>();
        tasks.path("completed").forEach(task -> completed.add(task.path("id").asText()));
        for (JsonNode task : tasks.path("pending")) {
            // The assignee match ignores case. A task without assignedTo reads as an empty string
            // here.
            if (!user.getName().equalsIgnoreCase(task.path("assignedTo").asText()) || completed.contains(task.path("id").asText())) {
                continue;
            }
            ActionsSearchResult.Action action = new ActionsSearchResult.Action();
            action.setType(ActionTypes.TASK);
            // asText(null) keeps the name null when the field is missing or JSON null.
            action.setName(task.path("name").asText(null));
            if (task.hasNonNull("type")) {
                // The type value becomes the end of a message key; for example, a type of review
                // looks up brineren.awp.tasks.type.review.
                action.setDetails(comalaI18nBean.getText("brineren.awp.tasks.type." + task.get("type").asText()));
            }
            // hasNonNull keeps an absent or null due date as null instead of 0.
            action.setDueDate(task.hasNonNull("dueDate") ? task.get("dueDate").asLong() : null);
            action.setAssignedBy(displayName(task.path("createdBy").asText(null)));
            // A missing created time becomes 0.
            action.setAssignmentDate(task.path("created").asLong(0));
            result.setContent(page);
            result.getActions().add(action);
        }
    }

    private String displayName(String userName) {
        // Names of the app's own workflow user map to the app name before any user lookup.
        if (WorkflowsFeatureManagerImpl.isWorkflowsUser(userName)) {
            return workflowsFeatureManager.getAppName(userName);
        }
        // Otherwise shows the full name, falling back to the raw name when it is null or no such
        // user exists.
        ConfluenceUser user = userName == null ? null : userAccessor.getUserByName(userName);
        return user == null ? userName : user.getFullName();
    }
}
