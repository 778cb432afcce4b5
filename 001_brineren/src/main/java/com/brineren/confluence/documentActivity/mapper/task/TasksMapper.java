/*
 * Turns the stored history of one task into a flat list of Activity objects by giving each kind of
 * task event to its own sub-mapper. The page content is resolved once from the state and shared by
 * every sub-mapper. Events are appended grouped by kind: creation first, then assignments and
 * releases in list order, then completions, then due-date changes, and the deletion last.
 */
package com.brineren.confluence.documentActivity.mapper.task;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the activity history of a stored task of a state: its creation, each assignment or
 * release, each completion, each due date set or removed, and its deletion.
 */
public class TasksMapper extends ContentMapper {

    /**
     * One sub-mapper per kind of task event; all seven share the ActorUtils given to the
     * constructor.
     */
    private final TaskCreationMapper taskCreationMapper;
    private final TaskAssignmentMapper taskAssignmentMapper;
    private final TaskUnassignmentMapper taskUnassignmentMapper;
    private final TaskCompletionMapper taskCompletionMapper;
    private final TaskDueDateMapper taskDueDateMapper;
    private final TaskDueDateDeletionMapper taskDueDateDeletionMapper;
    private final TaskDeletionMapper taskDeletionMapper;

    public TasksMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        this.taskCreationMapper = new TaskCreationMapper(actorUtils);
        this.taskAssignmentMapper = new TaskAssignmentMapper(actorUtils);
        this.taskUnassignmentMapper = new TaskUnassignmentMapper(actorUtils);
        this.taskCompletionMapper = new TaskCompletionMapper(actorUtils);
        this.taskDueDateMapper = new TaskDueDateMapper(actorUtils);
        this.taskDueDateDeletionMapper = new TaskDueDateDeletionMapper(actorUtils);
        this.taskDeletionMapper = new TaskDeletionMapper(actorUtils);
    }

    /**
     * Every activity targets the content as of the state's version. The list is not sorted by
     * time. A release names the user released as the assignee of the assignment before it.
     */
    public List<Activity> buildTaskActivities(PageState state, PageTask task) throws Exception {
        List<Activity> activities = new ArrayList<>();
        // Resolved once and handed to every sub-mapper, so the lookup runs once per task rather
        // than once per event.
        AbstractPage content = buildContent(state.getPage(), state.getVersion());

        // The creation activity is always added, so the result holds at least one activity even
        // for a task with no other history.
        activities.add(taskCreationMapper.buildActivity(content, state, task));

        List<Assignment> assignments = task.getAssignments();
        if (assignments != null) {
            // An index loop rather than for-each, because a release needs the entry just before
            // it.
            for (int i = 0; i < assignments.size(); i++) {
                Assignment assignment = assignments.get(i);
                // A non-null assignee is an assignment; a null assignee marks a release.
                if (assignment.getAssignee() != null) {
                    activities.add(taskAssignmentMapper.buildActivity(content, state, task, assignment));
                } else {
                    // Example: assignments [u1, null, u2, null] give releases naming u1 and then
                    // u2. A release at index 0 names null, and so does [u1, null, null] for its
                    // third entry, since the entry before it has no assignee.
                    String unassignedUser = i > 0 ? assignments.get(i - 1).getAssignee() : null;
                    activities.add(taskUnassignmentMapper.buildActivity(content, state, task, assignment, unassignedUser));
                }
            }
        }

        // A null completion list adds nothing; otherwise each completion gives exactly one
        // activity.
        if (task.getCompletions() != null) {
            for (TaskCompletion completion : task.getCompletions()) {
                activities.add(taskCompletionMapper.buildActivity(content, state, task, completion));
            }
        }

        if (task.getDueDateHistory() != null) {
            for (DueDateRecord dueDateRecord : task.getDueDateHistory()) {
                // A record with no due date means the due date was removed, so it goes to the
                // deletion mapper instead.
                if (dueDateRecord.getDueDate() != null) {
                    activities.add(taskDueDateMapper.buildActivity(content, state, task, dueDateRecord));
                } else {
                    activities.add(taskDueDateDeletionMapper.buildActivity(content, state, task, dueDateRecord));
                }
            }
        }

        // Checked last so that a deletion, when recorded, is the final entry in the list.
        if (task.getDeletion() != null) {
            activities.add(taskDeletionMapper.buildActivity(content, state, task));
        }
        return activities;
    }
}
