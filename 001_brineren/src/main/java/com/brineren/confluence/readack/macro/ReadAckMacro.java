/*
 * Handles the read-ack macro at render time. It produces no markup; instead it turns the macro's
 * parameters into a ReadAck element and adds it to the workflow element list for the render
 * context. execute first checks the raw user and group parameters and seeds a map of defaults. The
 * inherited parseParameters then fills the condition list and that map, and mapMacroToModel builds
 * the ReadAck from the result.
 */
package com.brineren.confluence.readack.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReadAckMacro extends AbstractWorkflowElementMacro {

    public static final String READ_ACK_MACRO = "read-ack";
    public static final String PARAM_DUEDATE = "duedate";
    public static final String APPROVER_REQUEST_OPTION = "approverRequestOption";
    public static final String PARAM_CHANGE_DUE_DATE = "changeduedate";

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Assumes the render context is a PageContext; any other RenderContext fails this cast
        // with a ClassCastException before any parameter is read.
        final AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        validateParameters(parameters);
        List<Condition> conditions = new ArrayList<>();
        List flags = new ArrayList<>();
        // Seeded with defaults so that keys absent from the macro markup still resolve to a value
        // in mapMacroToModel.
        Map macroParams = makeMacroParams();
        parseParameters(
            parameters,
            conditions,
            flags,
            macroParams,
            page
        );
        mapMacroToModel(renderContext, conditions, macroParams);
        // The output is empty because the macro's effect is the element added to the render
        // context's list, not rendered text.
        return "";
    }

    private void mapMacroToModel(RenderContext renderContext, List<Condition> conditions, Map macroParams) throws MacroException {
        // Both flags fall back to true, matching makeMacroParams. MapUtils turns a stored String
        // such as "false" into a Boolean, so writing "false" in the markup switches the option
        // off.
        boolean approverRequestOption = MapUtils.getBooleanValue(macroParams, APPROVER_REQUEST_OPTION, true);
        boolean canChangeDueDate = MapUtils.getBooleanValue(macroParams, PARAM_CHANGE_DUE_DATE, true);
        ReadAck readAck = new ReadAck(
            conditions
        );
        readAck.setDueDate(MapUtils.getString(macroParams, PARAM_DUEDATE));
        readAck.setApproverRequestOption(approverRequestOption);
        readAck.setChangeDueDate(canChangeDueDate);
        // The new element is appended to the list this call returns for the render context, so
        // each rendered read-ack macro adds one ReadAck.
        final List<WorkflowElement>  elements = getElementsList(renderContext);
        elements.add(readAck);
    }

    /**
     * Rejects a user or group value that contains '!', such as "a!b", by throwing a MacroException
     * that names the parameter. Blank or missing values pass.
     */
    private void validateParameters(Map parameters) throws MacroException {
        final String user = (String) parameters.get("user");
        final String group = (String) parameters.get("group");

        if(StringUtils.isNotBlank(user) && user.contains("!")) {
            throw new MacroException("Invalid parameter \"user\" read-ack macro.");
        }
        if(StringUtils.isNotBlank(group) && group.contains("!")) {
            throw new MacroException("Invalid parameter \"group\" read-ack macro.");
        }

    }

    /**
     * Only the due date defaults to null. ReadAck.toMacro writes the two flags back only when they
     * are false, so these defaults must stay "true" for a parse-then-serialize round trip to leave
     * a macro unchanged.
     */
    private Map makeMacroParams() {
        final Map<String, String> map = new HashMap<>();

        map.put(PARAM_DUEDATE, null);
        map.put(PARAM_CHANGE_DUE_DATE, "true");
        map.put(APPROVER_REQUEST_OPTION, "true");
        return map;
    }

    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }


}
