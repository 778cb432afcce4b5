package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.workflow.model.Assignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Answers the workflow lookups by reading the current state of the pages and blog posts of the
 * spaces (every space when no key is given). It reads the stored states directly, so its answers
 * are always current.
 */
@Component
public class DefaultApprovalsSearchService implements ApprovalsSearchService {
    private static final Logger log = LoggerFactory.getLogger(DefaultApprovalsSearchService.class);

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final StateAccessor stateAccessor;

    public DefaultApprovalsSearchService(@ComponentImport SpaceManager spaceManager,
                                         @ComponentImport PageManager pageManager,
                                         StateAccessor stateAccessor) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
    }

    /**
     * The names of the states the pages of the space are in, sorted; all spaces for a null key.
     */
    @Override
    public List<String> getSpaceStates(String spaceKey) {
        TreeSet<String> names = getStates(spaceKey).map(PageState::getName).filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(TreeSet::new));
        return new ArrayList<>(names);
    }

    /**
     * The states of the options' spaces (comma separated keys, all spaces when none), keeping only
     * the options' state names when it names any.
     */
    @Override
    public List<String> getFilteredSpaceStates(WorkflowReportOptions options) {
        List<String> spaceKeys = options == null || StringUtils.isBlank(options.getSpaceKey())
                ? Collections.singletonList(null) : Arrays.asList(MiscUtils.splitAndTrim(options.getSpaceKey()));
        TreeSet<String> names = new TreeSet<>();
        for (String spaceKey : spaceKeys) {
            names.addAll(getSpaceStates(spaceKey));
        }
        if (options != null && options.getStateNames() != null && !options.getStateNames().isEmpty()) {
            names.retainAll(options.getStateNames());
        }
        return new ArrayList<>(names);
    }

    /**
     * The users assigned in the current states of the space's pages, sorted.
     */
    @Override
    public List<String> getSpaceAssignees(String spaceKey) {
        TreeSet<String> names = new TreeSet<>();
        getStates(spaceKey).forEach(state -> {
            Assignment assignment = state.getLastAssignment();
            if (assignment != null && assignment.getAssigneesUserNames() != null) {
                names.addAll(assignment.getAssigneesUserNames());
            }
        });
        return new ArrayList<>(names);
    }

    @Override
    public boolean hasStates(String spaceKey) {
        return anyState(spaceKey, state -> true);
    }

    /**
     * True when a page of the space is in a state with an expiry date or has a task with a due date.
     */
    @Override
    public boolean hasDueDate(String spaceKey) {
        return anyState(spaceKey, state -> state.getExpirationDate() != null
                || state.getTasks().stream().anyMatch(task -> task.getCurrentDueDate() != null));
    }

    @Override
    public boolean hasTasks(String spaceKey) {
        return anyState(spaceKey, state -> !state.getTasks().isEmpty());
    }

    /**
     * Pages with something to fire at the given time: an active state timer that is due, or a task
     * whose due date has passed and has not been marked as fired. At most max pages, oldest ids
     * first.
     */
    @Override
    public List<AbstractPage> getExpiredPages(Date expirationDate, int max) {
        if (max <= 0) {
            return new ArrayList<>();
        }
        return getSpacesContent(null).filter(page -> {
            PageState state = getState(page);
            return state != null && isExpired(state, expirationDate);
        }).limit(max).collect(Collectors.toList());
    }

    private boolean isExpired(PageState state, Date date) {
        PageStateTimer timer = state.getActiveTimer();
        if (timer != null && timer.isActive() && timer.getFired() == null && timer.getDueDate() != null
                && timer.getDueDate().getTime() < date.getTime()) {
            return true;
        }
        for (PageTask task : state.getTasks()) {
            DueDateRecord dueDate = task.getCurrentDueDate();
            if (dueDate != null && !dueDate.isExpiryTriggered() && dueDate.getDueDate() != null
                    && dueDate.getDueDate().getTime() < date.getTime()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNumberOfSpacesWithWorkflow() {
        int count = 0;
        for (Space space : spaceManager.getAllSpaces()) {
            if (hasStates(space.getKey())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getNumberOfPagesWithWorkflow() {
        return (int) getStates(null).count();
    }

    private boolean anyState(String spaceKey, Predicate<PageState> predicate) {
        return getStates(spaceKey).anyMatch(predicate);
    }

    /**
     * The states of the current pages and blog posts of the space (every space for a null key) that
     * have one, read lazily in the order of {@link #getSpacesContent(String)}.
     */
    private Stream<PageState> getStates(String spaceKey) {
        return getSpacesContent(spaceKey).map(this::getState).filter(Objects::nonNull);
    }

    private List<Space> getSpaces(String spaceKey) {
        if (spaceKey == null) {
            return spaceManager.getAllSpaces();
        }
        Space space = spaceManager.getSpace(spaceKey);
        return space == null ? Collections.emptyList() : Collections.singletonList(space);
    }

    /**
     * The current pages and blog posts of the space (every space for a null key), space by space,
     * oldest ids first within a space.
     */
    private Stream<AbstractPage> getSpacesContent(String spaceKey) {
        return getSpaces(spaceKey).stream().flatMap(space -> getCurrentContent(space).stream());
    }

    private List<AbstractPage> getCurrentContent(Space space) {
        List<AbstractPage> content = new ArrayList<>(pageManager.getPages(space, true));
        content.addAll(pageManager.getBlogPosts(space, true));
        content.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        return content;
    }

    private PageState getState(AbstractPage page) {
        try {
            return stateAccessor.getLatestState(page);
        } catch (RuntimeException e) {
            log.warn("could not read the state of " + page + ": " + e.getMessage());
            return null;
        }
    }
}
