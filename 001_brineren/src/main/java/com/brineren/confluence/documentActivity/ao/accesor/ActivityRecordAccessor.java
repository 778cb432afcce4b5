package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

/**
 * Constants are database column names used in DBParam inserts, where clauses, joins and ordering.
 * Renaming one without the matching entity column breaks those queries.
 */
public interface ActivityRecordAccessor {
    /**
     * Activity record unique internal identifier attribute on the database
     */
    String ID_FIELD = "ID";
    /**
     * Activity Subtype Activity attribute on the database
     */
    String ACTION_SUBTYPE_FIELD = "ACTION_SUBTYPE";
    /**
     * Activity Type attribute on the database
     */
    String ACTION_TYPE_FIELD = "ACTION_TYPE";
    /**
     * Activity generator identifier attribute on the database
     */
    String ACTOR_ID_FIELD = "ACTOR_ID";
    /**
     * Activity final version attribute on the database that indicates if a page is a final version
     */
    String FINAL_VERSION_FIELD = "FINAL_VERSION";
    /**
     * Activity creation moment, it is obtained when the record is stored
     */
    String MOMENT_FIELD = "MOMENT";
    /**
     * Activity Page identifier on the database that indicates an activity belongs to
     */
    String PAGE_ID_FIELD = "PAGE_ID";
    /**
     * Page version subject of a certain activity
     */
    String PAGE_VERSION_FIELD = "PAGE_VERSION";
    /**
     * Space identifier on the database where the document belongs to
     */
    String SPACE_ID_FIELD = "SPACE_ID";
    /**
     * State Identifier on the database
     */
    String STATE_ID_FIELD = "STATE_ID";
    /**
     * State name on the database
     */
    String STATE_NAME_FIELD = "STATE_NAME";

    String TARGET_ATTACHMENTS_FIELD = "TARGET_ATTACHMENTS";

    /**
     * Version App plugin when action is registered
     */
    String APP_VERSION_FIELD = "APP_VERSION";


    /**
     * Activity originator
     */
    String ORIGIN_FIELD = "ORIGIN";


    /**
     * Insert new {@link BaseActivityRecord} type data to database
     *
     * @param content {@link BaseActivityRecord} with information to insert on the database
     * @return {@link ActivityRecordEntity}
     */
    ActivityRecordEntity create(BaseActivityRecord content);

    /**
     * Paged search: rows are ordered by moment in the query's direction, the offset is applied
     * only when positive, and details are joined only when the filters need them.
     */
    List<BaseActivityRecord> search(InternalDocumentActivityQuery criteria);

    /**
     * Query activity records on database by an activity search criteria that match
     *
     * @param searchCriteria {@link ActivitySearchCriteria}
     * @return {@link List<BaseActivityRecord>}
     */
    List<BaseActivityRecord> search(ActivitySearchCriteria searchCriteria);

    /**
     * Deletes the records that belong to the criteria's content id.
     */
    void delete(ActivityDeleteCriteria deleteCriteria);

    /**
     * Moves every record matching the nested search criteria to the given space id and returns the
     * updated entities.
     */
    List<BaseActivityRecord> update(ActivityUpdateCriteria updateCriteria);

    /**
     * Returns activities with at least one detail matching the approval filters, newest first, or
     * an empty list when none match.
     */
    List<BaseActivityRecord> searchByApproval(ApprovalActivitySearchCriteria queryCriteria);
}
