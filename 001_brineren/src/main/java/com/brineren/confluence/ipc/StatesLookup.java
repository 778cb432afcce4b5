/*
 * Holds a list of page states as the context for a following 'all' or state-name key.
 */
package com.brineren.confluence.ipc;

import com.brineren.confluence.states.model.PageState;

import java.util.List;

class StatesLookup {

    List<PageState> states;

    public StatesLookup(List<PageState> states) {
        this.states = states;
    }

}
