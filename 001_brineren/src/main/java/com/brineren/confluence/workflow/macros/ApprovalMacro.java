/*
 * Reads one approval from its macro parameters while a workflow is parsed. The name is checked,
 * and the other parameters are split into conditions, unnamed flags and plain settings. The
 * settings fill in the Approval, which is then appended to the render context's element list for
 * the enclosing macro to collect. A bad name or minimum stops the render with a MacroException.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.Condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * {approval:Review|minimum=2|assignable=true|user=...|group=...|rememberassignees=true|
 * approvelabel=...|rejectlabel=...|credentials=...|allowedassignusers=...|allowedassigngroups=...|
 * preassignedusers=...|preassignedgroups=...|selectedapprover=...|selectedapprovers=...}
 * inside a state: adds an Approval to the element list. Renders nothing.
 */
public class ApprovalMacro extends AbstractWorkflowElementMacro {

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        // The name is looked up under "name" or the unnamed first parameter, and a name holding
        // '|' or '"' is rejected.
        String name = params.get(new String[]{"name", "0"}, true);
        if (name.contains("|") || name.contains("\"")) {
            throw new MacroException("Invalid approval name '" + name + "'");
        }
        // The name is dropped from a copy before parsing. Left in, "0" is a numeric key whose
        // value would become a flag, and "name" would land among the settings.
        Map<Object, Object> withoutName = new HashMap<>(parameters);
        withoutName.remove("name");
        withoutName.remove("0");

        List<Condition> conditions = new ArrayList<>();
        List flags = new ArrayList();
        Map macroParams = new HashMap();
        parseParameters(withoutName, conditions, flags, macroParams, getAbstractPage(renderContext));

        Approval approval = new Approval(name, conditions);
        // Values in macroParams are already trimmed and never blank, so a missing minimum leaves
        // the Approval's default; " 2 " gives 2, while "two" fails the render.
        String minimum = (String) macroParams.get("minimum");
        if (StringUtils.isNotBlank(minimum)) {
            try {
                approval.setMinimum(Integer.parseInt(minimum.trim()));
            } catch (NumberFormatException e) {
                throw new MacroException("Invalid minimum '" + minimum + "' in approval " + name);
            }
        }
        // Assignable is set by a named flag or by a later unnamed value, as in
        // {approval:Review|assignable}, whose value parseParameters puts among the flags.
        approval.setAssignable(params.getFlag(new String[]{"assignable", "assign"}) || flags.contains("assignable"));
        approval.setRememberAssignees(params.getFlag("rememberassignees"));
        approval.setApproveLabel(params.get(new String[]{"approvelabel", "approveLabel"}));
        approval.setRejectLabel(params.get(new String[]{"rejectlabel", "rejectLabel"}));
        approval.setCredentials(params.get("credentials"));
        // approvers assigned on entering the state: preassigned users and the selected approver(s)
        List<String> preassignedUsers = new ArrayList<>();
        // The three keys are merged in this order into one comma-separated list, so
        // preassignedusers=u1,u2 and selectedapprover=u3 give "u1,u2,u3"; with none set the list
        // is empty.
        for (String key : new String[]{"preassignedusers", "selectedapprover", "selectedapprovers"}) {
            if (StringUtils.isNotBlank((String) macroParams.get(key))) {
                preassignedUsers.add(((String) macroParams.get(key)).trim());
            }
        }
        approval.setPreassignedUsers(String.join(",", preassignedUsers));
        approval.setPreassignedGroups((String) macroParams.get("preassignedgroups"));

        getElementsList(renderContext).add(approval);
        return "";
    }
}
