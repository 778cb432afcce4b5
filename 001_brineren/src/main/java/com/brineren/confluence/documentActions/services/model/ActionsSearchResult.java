package com.brineren.confluence.documentActions.services.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One search hit: the content and the current user's actions on it, as the mappers fill them in.
 */
@Getter
@Setter
@NoArgsConstructor
public class ActionsSearchResult {

    private long contentId;
    private String title;
    private String url;
    private String spaceKey;
    private String spaceName;
    private final List<Action> actions = new ArrayList<>();

    /**
     * Takes the content's data from the page; the link is the page's path, relative to the context path.
     */
    public void setContent(AbstractPage page) {
        contentId = page.getId();
        title = page.getTitle();
        url = page.getUrlPath();
        spaceKey = page.getSpaceKey();
        spaceName = page.getSpace() == null ? null : page.getSpace().getName();
    }

    /**
     * An action of the user: an approval to decide or a task to complete, in the content's current state.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Action {
        private ActionTypes type;
        private String name;
        private String details;
        private String state;
        private Long dueDate;
        private String assignedBy;
        private long assignmentDate;
    }
}
