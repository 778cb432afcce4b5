/*
 * Stores read confirmation records as ReadAckRecordEntity rows through the Active Objects instance
 * that ActiveObjectsAccessor supplies. save and update run inside Active Objects transactions.
 * search and getOverduePages build queries from the column constants of the interface.
 * deleteByPage removes a page's rows in one SQL delete. Records go out as the entities themselves,
 * typed as BaseReadAckRecord.
 */
package com.brineren.confluence.readack.activeObjects.accessor;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activeObjects.entity.ReadAckRecordEntity;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckRecordAccessorImpl extends ActiveObjectsAccessor implements ReadAckRecordAccessor {

    private static final Logger log = LoggerFactory.getLogger(ReadAckRecordAccessorImpl.class);

    @Override
    public BaseReadAckRecord save(final BaseReadAckRecord record) {
        // Every column is written from the record. The generated id is only on the returned
        // entity, so callers must keep the return value.
        return getAo().executeInTransaction(() -> {
            ReadAckRecordEntity entity = getAo().create(
                    ReadAckRecordEntity.class,
                    new DBParam(USER_KEY_FIELD, record.getUserKey()),
                    new DBParam(PAGE_ID_FIELD, record.getPageId()),
                    new DBParam(PAGE_VERSION_FIELD, record.getPageVersion()),
                    new DBParam(PAGE_STATE_ID_FIELD, record.getPageStateId()),
                    new DBParam(STATUS_FIELD, record.getStatus()),
                    new DBParam(DUE_DATE_TIMESTAMP_FIELD, record.getDueDateTimestamp()),
                    new DBParam(CREATION_TIMESTAMP_FIELD, record.getCreationTimestamp()),
                    new DBParam(ACKNOWLEDGED_TIMESTAMP_FIELD, record.getAcknowledgedTimestamp()),
                    new DBParam(CLOSED_TIMESTAMP_FIELD, record.getClosedTimestamp()),
                    new DBParam(ASSIGNMENT_TYPE_FIELD, record.getAssignmentType())
            );
            log.debug("Read confirmation record created for user {} on page {}", record.getUserKey(), record.getPageId());
            return entity;
        });
    }

    @Override
    public void update(final BaseReadAckRecord record) {
        getAo().executeInTransaction(() -> {
            // Looks the row up by id; a missing row is logged and skipped without an exception, so
            // the caller is not told.
            ReadAckRecordEntity entity = getAo().get(ReadAckRecordEntity.class, record.getId());
            if (entity == null) {
                log.warn("No read confirmation record {} to update", record.getId());
                return null;
            }
            // Only the status and the due, acknowledged and closed timestamps change; user, page,
            // version, state, creation time and assignment type keep their saved values.
            entity.setStatus(record.getStatus());
            entity.setDueDateTimestamp(record.getDueDateTimestamp());
            entity.setAcknowledgedTimestamp(record.getAcknowledgedTimestamp());
            entity.setClosedTimestamp(record.getClosedTimestamp());
            entity.save();
            return null;
        });
    }

    @Override
    public List<BaseReadAckRecord> search(final ReadAckSearchCriteria criteria) {
        List<String> clauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Null criteria are left out, so criteria with nothing set return every record.
        if (criteria.getPageId() != null) {
            clauses.add(PAGE_ID_FIELD + " = ?");
            values.add(criteria.getPageId());
        }
        if (criteria.getUserKey() != null) {
            clauses.add(USER_KEY_FIELD + " = ?");
            values.add(criteria.getUserKey());
        }
        if (criteria.getStatus() != null) {
            clauses.add(STATUS_FIELD + " = ?");
            values.add(criteria.getStatus());
        }
        // Ordered by the generated ID column.
        Query query = Query.select().order("ID");
        if (!clauses.isEmpty()) {
            query = query.where(String.join(" AND ", clauses), values.toArray());
        }
        // Arrays.asList returns a fixed-size list over the array, so callers cannot add or remove
        // elements.
        return Arrays.asList(getAo().find(ReadAckRecordEntity.class, query));
    }

    @Override
    public List<Long> getOverduePages() {
        // Due timestamps are compared in epoch milliseconds with the current time. Under SQL rules
        // a NULL due date never satisfies "<", so records without one are not overdue.
        ReadAckRecordEntity[] overdue = getAo().find(ReadAckRecordEntity.class,
                Query.select().where(STATUS_FIELD + " = ? AND " + DUE_DATE_TIMESTAMP_FIELD + " < ?",
                        ReadAckStatusType.UserStatusType.PENDING, System.currentTimeMillis()));
        // distinct keeps the first-seen order, so a page with three overdue records appears once.
        return Arrays.stream(overdue).map(ReadAckRecordEntity::getPageId).distinct().collect(Collectors.toList());
    }

    @Override
    public void deleteByPage(final long pageId) {
        // Deletes with one SQL statement, without loading the entities first.
        getAo().deleteWithSQL(ReadAckRecordEntity.class, PAGE_ID_FIELD + " = ?", pageId);
    }
}
