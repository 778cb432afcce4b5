/*
 * Filters report content by workflow state. The 'state' macro parameter is split into trimmed
 * names: exactly one name produces a single-state criterion, and any other count produces a
 * multiple-state one. The setters pass their dependencies to static setters on the criterion base
 * class, so they apply to all criteria rather than to this macro alone.
 */
package com.brineren.confluence.ipc;

import com.brineren.confluence.ipc.filters.AbstractStateCriterion;
import com.brineren.confluence.ipc.filters.MultipleStatesCriterion;
import com.brineren.confluence.ipc.filters.SingleStateCriterion;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;

import net.customware.confluence.reporting.macro.AbstractFilterMacro;

import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.confluence.support.MacroInfo;

public class WorkflowFilterMacro extends AbstractFilterMacro {

    @Override
    protected Criterion createCriterion(final MacroInfo macroInfo) {
        final String statesNames = macroInfo.getMacroParams().getString("state", null);
        final String[] states = MiscUtils.splitAndTrim(statesNames);
        // Zero names, as well as two or more, go to the multiple-state criterion.
        if (states.length == 1) {
            return new SingleStateCriterion(states[0]);
        } else {
            return new MultipleStatesCriterion(states);
        }
    }

    public void setStateAccessor(final StateAccessor stateAccessor) {
        AbstractStateCriterion.setStateAccessor(stateAccessor);
    }

    public void setWorkflowParameterManager(final InternalWorkflowParameterManager workflowParameterManager) {
        AbstractStateCriterion.setWorkflowParameterManager(workflowParameterManager);
    }
}
