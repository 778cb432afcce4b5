package com.brineren.confluence.readack.activeObjects.accessor;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;

import java.util.List;

/**
 * Reads and writes the read confirmation records.
 */
public interface ReadAckRecordAccessor {

    /**
     * Column names used in DBParam values and where clauses; they must match the entity's table.
     */
    String USER_KEY_FIELD = "USER_KEY";
    String PAGE_ID_FIELD = "PAGE_ID";
    String PAGE_VERSION_FIELD = "PAGE_VERSION";
    String PAGE_STATE_ID_FIELD = "PAGE_STATE_ID";
    String STATUS_FIELD = "STATUS";
    String DUE_DATE_TIMESTAMP_FIELD = "DUE_DATE_TIMESTAMP";
    String CREATION_TIMESTAMP_FIELD = "CREATION_TIMESTAMP";
    String ACKNOWLEDGED_TIMESTAMP_FIELD = "ACKNOWLEDGED_TIMESTAMP";
    String CLOSED_TIMESTAMP_FIELD = "CLOSED_TIMESTAMP";
    String ASSIGNMENT_TYPE_FIELD = "ASSIGNMENT_TYPE";

    /**
     * Stores a new record and returns the stored one, which carries the generated id.
     */
    BaseReadAckRecord save(BaseReadAckRecord record);

    /**
     * Writes the status and timestamps of a record returned by this accessor.
     */
    void update(BaseReadAckRecord record);

    /**
     * The records matching every criterion that is set, oldest first.
     */
    List<BaseReadAckRecord> search(ReadAckSearchCriteria criteria);

    /**
     * The ids of the pages that have pending records whose due date has passed.
     */
    List<Long> getOverduePages();

    /**
     * Deletes every record of the page.
     */
    void deleteByPage(long pageId);
}
