/*
 * Builds a JSON summary of a page's tasks. getJsonOf loads the page's current PageState from
 * StateService and maps its open tasks to PendingTasksContentProperty and its completed tasks to
 * CompletedTasksContentProperty. It then gathers the user keys of the pending tasks' assignees and
 * serializes the resulting PageTasksContentPropertyModel with one shared ObjectMapper. A missing
 * state yields empty task lists rather than an error, and a serialization failure yields an empty
 * string.
 */
package com.brineren.confluence.tasks.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import com.brineren.confluence.dataextractor.model.version.TaskContentPropertyModelVersion;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.extractor.model.CompletedTasksContentProperty;
import com.brineren.confluence.tasks.extractor.model.PageTasksContentPropertyModel;
import com.brineren.confluence.tasks.extractor.model.PendingTasksContentProperty;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.StateService;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskPropertyExtractor {

    private static final Logger log = LoggerFactory.getLogger(TaskPropertyExtractor.class);
    private final StateService stateService;
    private final UserAccessor userAccessor;
    /**
     * Configured once in the constructor and reused by every serialize call.
     */
    private final ObjectMapper mapper;

    public TaskPropertyExtractor(StateService stateService, @ComponentImport final UserAccessor userAccessor) {
        this.stateService = stateService;
        this.userAccessor = userAccessor;
        this.mapper = new ObjectMapper();
        // Null properties are left out of the JSON instead of being written as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public String getJsonOf(AbstractPage page) {
        PageTasksContentPropertyModel data = extractFrom(page);
        return serialize(data);
    }

    private PageTasksContentPropertyModel extractFrom(AbstractPage page) {
        // The cast assumes the service returns a PageState for this page; a null result flows on
        // and produces empty lists.
        PageState currentState = (PageState) stateService.getCurrentState(page);
        List<PendingTasksContentProperty> pendingTasksContentProperties = extractPendingTasks(currentState);
        List<CompletedTasksContentProperty> completedTasksContentProperties = extractCompletedTasks(currentState);

        Set<String> userKeys = extractPendingTaskUsers(pendingTasksContentProperties);

        PageTasksContentPropertyModel pageTasks = new PageTasksContentPropertyModel();
        pageTasks.setPendingTasksContentProperties(pendingTasksContentProperties);
        pageTasks.setUserKeyListContentProperty(UserKeyListContentProperty.fromKeys(userKeys));
        pageTasks.setCompletedTasksContentProperties(completedTasksContentProperties);
        return pageTasks;
    }

    private List<CompletedTasksContentProperty> extractCompletedTasks(PageState pageState) {
        // Completed tasks come from the state's page-task collection, while pending tasks come
        // straight from getTasks.
        if (!Objects.isNull(pageState) && !Objects.isNull(pageState.getPageTasks().getCompletedTasks())) {
            List<PageTask> tasks = pageState.getPageTasks().getCompletedTasks();

            return tasks.stream()
                    .map(CompletedTasksContentProperty::fromTask)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Generic over any model, so version JSON and task JSON share one failure path: errors are
     * logged with the class's simple name and turned into an empty string, so callers see an empty
     * string rather than an exception.
     */
    public <T> String serialize(T data) {
        try {
            return mapper.writeValueAsString(data);
        } catch (Exception e) {
            String className = data == null ? "" : data.getClass().getSimpleName();
            log.error("{} could not be serialized", className, e);
            return "";
        }
    }

    /**
     * Serializes the current task model version through the same mapper, so it also yields an
     * empty string on failure.
     */
    public String getCurrentTaskModelVersionJson() {
        return this.serialize(TaskContentPropertyModelVersion.getCurrentVersion());
    }

    /*
     * private methods
     */
    private List<PendingTasksContentProperty> extractPendingTasks(final PageState pState) {
        if (!Objects.isNull(pState) && !Objects.isNull(pState.getTasks())) {
            return pState.getTasks().stream()
                    .map(PendingTasksContentProperty::fromTask)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private Set<String> extractPendingTaskUsers(final List<PendingTasksContentProperty> pendingTasks) {
        if (Objects.isNull(pendingTasks)) {
            return Collections.emptySet();
        }
        // Each assignee name is looked up as a user, names with no matching user are dropped, and
        // the Set merges repeats. For example, two tasks assigned to the same user plus one
        // assigned to an unknown name yield a single key.
        return pendingTasks.stream()
                .map(currentPendingTask -> userAccessor.getUserByName(currentPendingTask.getAssignedTo()))
                .filter(Objects::nonNull)
                .map(pendingTaskUser -> pendingTaskUser.getKey().toString())
                .collect(Collectors.toSet());
    }

}
