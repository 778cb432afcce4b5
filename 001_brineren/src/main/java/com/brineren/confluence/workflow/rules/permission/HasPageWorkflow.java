/*
 * Checks that a page has an ad hoc workflow. When hiddenStates is true, it also checks that the
 * workflow can be loaded and does not hide its states. A failing check is thrown, caught locally,
 * logged at debug and returned as false.
 */
package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("hasPageWorkflow")
public class HasPageWorkflow implements PermissionRule<AbstractPage>
{
    private static final Logger log = LoggerFactory.getLogger(HasPageWorkflow.class);

    private final AdhocWorkflowManager adhocWorkflowManager;

    public HasPageWorkflow(AdhocWorkflowManager adhocWorkflowManager)
    {
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    /**
     * Through the one-argument validate, hiddenStates is false, so hasWorkflow alone decides the
     * result.
     */
    @Override
    public boolean validate(AbstractPage page, boolean hiddenStates)
    {
        try
        {
            if (!adhocWorkflowManager.hasWorkflow(page))
            {
                throw new IllegalArgumentException("Page does not have workflow!");
            }

            if (!hiddenStates)
            {
                return true;
            }

            Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);
            // MessageFormat renders a missing workflow as "null". Otherwise the message shows the
            // workflow's string form, which is the hidden-states case.
            if (workflow == null || workflow.isHideStates())
            {
                throw new IllegalArgumentException(MessageFormat.format("Page workflow value is {0}", workflow));
            }
            return true;
        }
        catch (IllegalArgumentException | WorkflowException ex)
        {
            log.debug("Page {} does not have Worflows, reason {} ", page, ex);
            return false;
        }
    }
}
