/*
 * Base macro for approving or rejecting the current page as a workflow action; subclasses change
 * only the name, the approve flag and the approve step. execute checks the run mode and requires a
 * positional approval name when running inside a workflow. It then takes the page from the page
 * context, resolves value references in the optional comment, and passes everything to approve.
 * Workflow errors are written out through logMessage, and the macro renders as an empty string.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Approve a page.
 */
public class ApprovePageMacro extends IpcMacro {

    /**
     * Parameter for comment
     */
    public static final String PARAM_COMMENT = "comment";

    protected ApprovalManager approvalManager;

    /**
     * Set by the children subclass in its execute before delegating here; this class never reads
     * it.
     */
    protected String childApprovedState;

    @Override
    protected String getName() {
        return "approve-page";
    }

    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        // Records the decision as the currently authenticated user; the four trailing flags are
        // fixed for this macro.
        approvalManager.approvePage(page, approvalName, approved, comment, AuthenticatedUserThreadLocal.get(), true, false, false, false);
    }

    protected boolean getApproveFlag() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.BaseMacro#execute(java.util.Map, java.lang.String,
     * com.atlassian.renderer.RenderContext)
     */
    public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext) throws MacroException {
        checkRunMode(renderContext);
        try {
            String approvalName = null;
            // get comment parameter
            String comment = (String) parameters.get(PARAM_COMMENT);

            if (inWorkflowAction(renderContext) || inWorkflowMacro(renderContext)) {
                // get approvalName parameter
                approvalName = (String) parameters.get("0");
                // A null, empty or whitespace-only first positional argument is refused only in
                // workflow contexts; elsewhere approvalName stays null and reaches approve as
                // null.
                if (!StringUtils.isNotBlank(approvalName)) {
                    throw new MacroException("approvalName not provided");
                }
            }

            // and the page object we are acting on
            AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();

            boolean approved = getApproveFlag();

            final ValueStore valueStore = getValueStore(renderContext);

            // References are replaced only in a supplied comment, so a missing comment reaches
            // approve as null.
            if (comment != null) {
                comment = valueStore.replaceReferences(comment);
            }

            approve(approvalName, comment, page, approved);
        } catch (WorkflowException we) {
            logMessage(renderContext, we);
        }
        return "";
    }

    private boolean inWorkflowMacro(RenderContext renderContext) {
        // True whenever the context holds any workflow parameter, even an empty list.
        return renderContext.getParam("workflow") != null;
    }

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }
}
