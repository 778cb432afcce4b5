package com.brineren.confluence.states;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.dao.PageStateDao;
import com.brineren.confluence.states.model.PageState;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads a page's workflow state history. Every state returned has its page attached. Writing goes
 * through {@link StateManager} only.
 */
@Component
public class StateAccessor {

    private final PageStateDao pageStateDao;

    public StateAccessor(PageStateDao pageStateDao) {
        this.pageStateDao = pageStateDao;
    }

    /**
     * The state the page is in, or null when it has none (or there is no page).
     */
    public PageState getLatestState(AbstractPage page) {
        if (page == null) {
            return null;
        }
        return pageStateDao.getLatestPageState(page);
    }

    /**
     * The page's states, oldest first; empty when it has none.
     */
    public List<PageState> getPageStates(AbstractPage page) {
        if (page == null) {
            return new ArrayList<>();
        }
        return pageStateDao.getPageStates(page);
    }

    /**
     * The latest final (published) state the page went through, or null. The stored shortcut is
     * used when there is one; otherwise the history is searched.
     */
    public PageState getLatestFinalState(AbstractPage page) {
        if (page == null) {
            return null;
        }
        PageState latestFinal = pageStateDao.getLatestFinalPageState(page);
        if (latestFinal != null) {
            return latestFinal;
        }
        List<PageState> states = pageStateDao.getPageStates(page);
        for (int i = states.size() - 1; i >= 0; i--) {
            if (states.get(i).isPublished()) {
                return states.get(i);
            }
        }
        return null;
    }

    /**
     * The state the page was in just before it entered the given final state, or null when the
     * final state is the first one or not in the history.
     */
    public PageState getPreviousStateToFinalState(AbstractPage page, PageState finalState) {
        if (page == null || finalState == null) {
            return null;
        }
        List<PageState> states = pageStateDao.getPageStates(page);
        for (int i = states.size() - 1; i > 0; i--) {
            if (states.get(i).getId() == finalState.getId()) {
                return states.get(i - 1);
            }
        }
        return null;
    }
}
