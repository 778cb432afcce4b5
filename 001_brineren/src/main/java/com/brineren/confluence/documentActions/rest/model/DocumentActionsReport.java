package com.brineren.confluence.documentActions.rest.model;

import com.brineren.confluence.documentActions.services.model.search.ActionTypes;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The document actions of the current user as one list, each action with its content: the page of the list asked
 * for (start, limit), its size and the number of all actions.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentActionsReport {

    private int start;
    private int limit;
    private int size;
    private int totalSize;
    private List<Entry> actions = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    public static class Entry {
        private ActionTypes type;
        private String name;
        private String details;
        private String state;
        private Long dueDate;
        private String assignedBy;
        private long assignmentDate;
        private long contentId;
        private String title;
        private String url;
        private String spaceKey;
        private String spaceName;
    }
}
