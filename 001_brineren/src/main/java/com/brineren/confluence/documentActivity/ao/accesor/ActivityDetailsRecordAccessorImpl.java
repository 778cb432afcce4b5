/*
 * Writes and deletes the detail rows attached to an activity record through Active Objects. create
 * first validates the record, then stores its activity id, type, value and key as one row and
 * saves it. delete turns the criteria into a raw SQL clause on the activity id column.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActivityDetailsRecordAccessorImpl extends ActiveObjectsAccessor implements ActivityDetailsRecordAccessor {
    private static final Logger log = LoggerFactory.getLogger(ActivityDetailsRecordAccessorImpl.class);

    @Override
    public ActivityDetailsRecordEntity create(BaseActivityDetailsRecord record) {
        // Invalid input yields null instead of an exception, so callers must check the result.
        if(!validate(record)){
            return null;
        }
        ActivityDetailsRecordEntity entity = getAo().create(ActivityDetailsRecordEntity.class,new DBParam(ACTIVITY_DETAIL_ID_ACTIVITY, record.getActivity().getId())
                ,new DBParam(ACTIVITY_DETAIL_TYPE, record.getType())
                ,new DBParam(ACTIVITY_DETAIL_VALUE, record.getValue())
                ,new DBParam(ACTIVITY_DETAIL_KEY, record.getKey())
        );
        entity.save();
        if (log.isDebugEnabled()) {
            log.debug("Activity detail record has been created: \n" + record);
        }
        return entity;
    }

    @Override
    public void delete(ActivityDetailsDeleteCriteria deleteCriteria) {
        getAo().deleteWithSQL(ActivityDetailsRecordEntity.class, this.buildDeleteQuery(deleteCriteria));
    }

    /**
     * Yields ACTIVITY_ID = '42' for activity id 42, and an empty clause when no activity id is
     * given.
     */
    private String buildDeleteQuery(ActivityDetailsDeleteCriteria deleteCriteria) {
        String queryClause = "";
        if (deleteCriteria.getActivityId() != null) {
            queryClause = ACTIVITY_DETAIL_ID_ACTIVITY + " = '" + deleteCriteria.getActivityId()+"' ";
        }
        return queryClause;
    }
    /**
     * Rejects a null record, a blank type or a blank value, and logs a warning for the last two.
     * The key is not checked and may be empty.
     */
    private boolean validate (BaseActivityDetailsRecord record){
        if(record == null){
            return false;
        }
        if(StringUtils.isBlank(record.getType())){
            log.warn("Action detail type is null or blank");
            return false;
        }
        if(StringUtils.isBlank(record.getValue())){
            log.warn("Action detail value is null or empty for type {}", record.getType());
            return false;
        }
        return true;
    }
}
