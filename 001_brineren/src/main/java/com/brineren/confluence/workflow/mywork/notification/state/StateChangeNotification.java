/*
 * Notification that a page moved into a new workflow state. Unlike its siblings it uses the
 * workflow icon and its own ids: every change on a page shares one grouping id, while each target
 * state gets a distinct global id.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.StateChangeEvent;

import org.apache.commons.lang3.StringUtils;

public class StateChangeNotification extends AbstractStateNotification {

	protected StateChangeEvent event;

    public StateChangeNotification(final StateChangeEvent event)
    {
        super(event);

        this.event =  event;
    }

	@Override
	public String getItemTitle() {
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.state.changed.itemTitle", new String[] {page.getDisplayTitle(), event.getState().getName()});
	}

	@Override
	public String getDescription() {
        // The event must also be a StateTransitionEvent, or this cast throws ClassCastException.
        final PageState state = ((StateTransitionEvent)event).getState();

        // A null, empty or whitespace-only comment yields "" rather than the raw value.
        if (StringUtils.isNotBlank(state.getComment()))
            return state.getComment();

        return "";

	}

	@Override
	public String getAction() {
		return "changed";
	}

    @Override
    public String getIconUrlPath() {
        return "/download/resources/com.brineren.workflow/images/workflow.gif";
    }


    /**
     * Uses the state name itself, not its hash: page 42 entering "Approved" gives
     * "42-statechanged-Approved" and groups under "42-statechanged".
     */
    @Override
    public String globalId() {
        return page.getIdAsString() + "-statechanged-" + event.getState().getName();
    }

    @Override
    public String getGroupingId() {
        return page.getIdAsString() + "-statechanged";
    }

}
