package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.List;

/**
 * Builds the document activity of the stored tasks of one state: creation, assignments,
 * completions, due dates and deletion.
 */
public interface GenerateDocumentActivityTasks {
    List<Activity> generate(PageState state, List<PageTask> tasks) throws Exception;
}
