package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;

/**
 * A user approved or rejected an approval of the content's current state. Implementations are
 * page or blog post events; those that are approvals also implement ApprovalApprovedEvent.
 */
public interface InternalApprovalEvent extends StateEvent {

    AbstractPage getAbstractPage();

    /**
     * @return The approval check after the decision; its last approver made it
     */
    ApprovalCheck getApprovalCheck();

    /**
     * @return True for a single approver's decision while the approval still waits for others;
     *         false when the decision settles the approval
     */
    boolean isPartial();
}
