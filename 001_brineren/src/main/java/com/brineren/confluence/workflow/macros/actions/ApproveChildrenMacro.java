/*
 * Extends the page-approval macro so that, instead of approving the current page, it queues an
 * approval of the page's direct children through the approval manager, optionally with a target
 * state for them. execute reads the optional state parameter into the inherited field. It checks
 * that name against the State entries of the render context's workflow list when that list is
 * present and non-empty. It then hands off to the parent execute, which ends by calling the
 * overridden approve, where the stored state is read back.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;

/**
 * {@code approve-children} macro.
 * <p>
 * Similar to the {@code approve-page} macro except the approval is applied to all the direct
 * children of the page.
 */
public class ApproveChildrenMacro extends ApprovePageMacro {
    private static final String PARAM_CHILD_APPROVAL_STATE = "state";

    protected String getChildApprovedState() {
        return childApprovedState;
    }

    @Override
    protected String getName() {
        return "approve-children";
    }

    @Override
    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        // Blog posts and other non-Page content are refused; the parent execute catches this
        // WorkflowException and logs it rather than failing the render.
        if (!(page instanceof Page)) {
            throw new WorkflowException("{approve-children} can only be used on Pages");
        }
        approvalManager.queueApproveChildren(page, approvalName, comment, getChildApprovedState());
    }

    @Override
    public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext) throws MacroException {
        childApprovedState = (String) parameters.get(PARAM_CHILD_APPROVAL_STATE);

        // Validation happens only when a state was given and the context carries a non-empty
        // workflow list; otherwise any name, or none, passes through unchecked.
        if (childApprovedState != null && renderContext.getParam("workflow") != null && !((ArrayList<?>) renderContext.getParam("workflow")).isEmpty()) {
            if (!isValidChildApprovalState(renderContext, childApprovedState)) {
                throw new MacroException("Invalid state name '" + childApprovedState + "' for approve-children");
            }
        }
        return super.execute(parameters, body, renderContext);
    }

    private boolean isValidChildApprovalState(RenderContext renderContext, String childApprovedState) {
        // Matching is by exact, case-sensitive name and skips elements that are not State, so a
        // list holding no State rejects every given name.
        return ((ArrayList<?>) renderContext.getParam("workflow")).stream().anyMatch(elem -> elem instanceof State
                && childApprovedState.equals(((State) elem).getName()));
    }
}
