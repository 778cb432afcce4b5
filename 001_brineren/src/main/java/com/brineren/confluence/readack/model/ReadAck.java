/*
 * Models one read-acknowledge workflow element, with an optional due date inherited from
 * DueDateWorkflowElement and two boolean options. toMacro turns the element back into read-ack
 * macro markup. toString is that markup trimmed, so logging an element shows its macro text.
 */
package com.brineren.confluence.readack.model;

import com.brineren.confluence.readack.macro.ReadAckMacro;
import com.brineren.confluence.states.model.DueDateWorkflowElement;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;

public class ReadAck extends DueDateWorkflowElement implements Macroable {
    public static final String CHANGE_DUE_DATE = "changeduedate";
    public static final String APPROVER_REQUEST_OPTION = "approverRequestOption";
    // extra value for the acknowledge workflow
    private boolean approverRequestOption;
    /**
     * Both flags start false as Java defaults. ReadAckMacro sets them from parameters that default
     * to true, but an element built directly keeps false until its setters run.
     */
    private boolean changeDueDate;

    public ReadAck(List<Condition> conditions){
        super(conditions);
    }

    @Override
    public SerializableMacro toMacro() {
        final SerializableMacro macro = new SerializableMacro(ReadAckMacro.READ_ACK_MACRO);
        // Only conditions applicable to the product contribute parameters; the if guards just the
        // addMacroParameters call below it.
        for(Condition condition : conditions) {
           if(condition.isApplicableToProduct())
            condition.addMacroParameters(macro);
        }
        // Parameters are written only when they differ from the macro defaults. A null due date
        // and true flags are left out, so a ReadAck with both flags true and no due date yields a
        // bare read-ack macro.
        final String dueDate = getDueDate();
        if (dueDate != null) {
            macro.addParameter(ReadAckMacro.PARAM_DUEDATE, dueDate);
        }
        if (! approverRequestOption) {
            macro.addParameter(ReadAckMacro.APPROVER_REQUEST_OPTION, false);
        }
        if(! changeDueDate) {
            macro.addParameter(ReadAckMacro.PARAM_CHANGE_DUE_DATE, false);
        }
        return macro;
    }

    @Override
    public String toString() {
        return this.toMacro().toString().trim();
    }

    public boolean getApproverRequestOption() {
        return approverRequestOption;
    }

    public void setApproverRequestOption(boolean approverRequestOption) {
        this.approverRequestOption = approverRequestOption;
    }

    public boolean isChangeDueDate() {
        return changeDueDate;
    }

    public void setChangeDueDate(boolean changeDueDate) {
        this.changeDueDate = changeDueDate;
    }
}
