package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.DueDateRecord;

import java.util.Date;
import java.util.List;

/**
 * Something with a due date whose changes are kept as a history of due date records.
 */
public interface DueDateRecordAware {

    Date getDueDate();

    DueDateRecord getCurrentDueDate();

    void setCurrentDueDate(DueDateRecord dueDateRecord);

    DueDateRecordAware addDueDateHistory(DueDateRecord dueDateRecord);

    void setDueDateHistory(List<DueDateRecord> dueDateHistory);

    List<DueDateRecord> getDueDateHistory();
}
