package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;

/**
 * These constants are column names. The implementation passes them to DBParam on insert and writes
 * them into raw SQL clauses and joins, so they must match the entity columns exactly.
 */
public interface ActivityDetailsRecordAccessor {
    /**
     * Detail type attribute on the database
     */
    String ACTIVITY_DETAIL_TYPE = "TYPE";
    /**
     * Value attribute on the database
     */
    String ACTIVITY_DETAIL_VALUE = "VALUE";

    /**
     * Key attribute on the database that helps agrupate the activity detail
     */
    String ACTIVITY_DETAIL_KEY = "KEY";

    /**
     * Identifier attribute on the database of the activity the detail belongs to
     */
    String ACTIVITY_DETAIL_ID_ACTIVITY = "ACTIVITY_ID";

    /**
     * Insert new {@link BaseActivityDetailsRecord} type data to database, creating also a relation between the {@link BaseActivityDetailsRecord#activity}
     *
     * @param actionDetailData {@link BaseActivityDetailsRecord} with information to insert on the database
     * @return {@link ActivityDetailsRecordEntity}
     */
    ActivityDetailsRecordEntity create(BaseActivityDetailsRecord actionDetailData);

    /**
     * Remove an detail records
     *
     * @param deleteCriteria {@link ActivityDetailsDeleteCriteria}
     */
    void delete(ActivityDetailsDeleteCriteria deleteCriteria);
}
