package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;

import java.util.List;

/**
 * Builds the document activity of one stored state change: the change itself (from the previous
 * state, null for the first state) and the state's due date history.
 */
public interface GenerateDocumentActivityStates {
    List<Activity> generate(PageState state, PageState previousState) throws Exception;
}
