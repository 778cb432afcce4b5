/*
 * Lists the action macro names a workflow state may contain, each constant carrying its hyphenated
 * macro name, which toString also returns. isAction answers whether a given string names one of
 * these actions, so callers can tell action macros apart from other content.
 */
package com.brineren.confluence.workflow.macros.actions;

import java.util.Arrays;

/**
 * Defines all the actions which can be performed inside a state by the workflow macro.
 */
public enum AvailableActions {
    ADD_COMMENT ("add-comment"),
    ADD_RESTRICTION ("add-restriction"),
    APPROVE_CHILDREN ("approve-children"),
    APPROVE_PAGE ("approve-page"),
    COMPLETE_TASK ("complete-task"),
    INCLUDE_SEGMENT ("include-segment"),
    PUBLISH_PAGE ("publish-page"),
    REJECT_CHILDREN ("reject-children"),
    REJECT_PAGE ("reject-page"),
    REMOVE_LABEL ("remove-label"),
    REMOVE_RESTRICTION ("remove-restriction"),
    SEND_EMAIL ("send-email"),
    SET_LABEL ("set-label"),
    SET_MESSAGE ("set-message"),
    SET_METADATA ("set-metadata"),
    SET_STATE ("set-state"),
    SET_RESTRICTIONS ("set-restrictions"),
    SET_STATE_EXPIRY ("set-state-expiry"),
    REMOTEPUBLISH_PAGE ("remotepublish-page"),
    REMOTEREMOVE_PAGE ("remoteremove-page");

    private final String value ;

    AvailableActions(String value){
        this.value = value;
    }

    public String getValue(){return value;}

    @Override
    public String toString(){return getValue();}

    public static boolean isAction(String value){
        // A null name is never an action.
        if(value == null) {
    		return false;
    	}
    	// Comparison ignores case, so "Approve-Page" matches APPROVE_PAGE; this is a linear scan
    	// over the twenty constants.
    	return Arrays.stream(values()).anyMatch(action -> action.getValue().equalsIgnoreCase(value));
    }
}
