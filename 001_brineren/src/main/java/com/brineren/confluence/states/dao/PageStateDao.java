/*
 * Defines storage for a page's PageState records: the full history list, a latest state and a
 * latest final state that are each set on their own, and removal of all of them for one page.
 */
package com.brineren.confluence.states.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

import java.util.List;

public interface PageStateDao {

    PageState getLatestPageState(AbstractPage abstractPage);

    PageState getLatestFinalPageState(AbstractPage abstractPage);

    void setLatestPageState(AbstractPage abstractPage, PageState pageState);

    void setLatestFinalPageState(AbstractPage abstractPage, PageState pageState);

    List<PageState> getPageStates(AbstractPage abstractPage);

    void setPageStates(AbstractPage page, List<PageState> stateHistory);

    void removePageStates(AbstractPage abstractPage);

}
