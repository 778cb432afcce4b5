/*
 * Persists per-user signing token records through Active Objects, mapping the plain record
 * interface onto the stored entity type. save and update each run inside an Active Objects
 * transaction and return the stored entity rather than the argument passed in. Lookups go by user
 * key; update falls back to that lookup when the record carries no ID. Deletion issues a single
 * SQL delete filtered by user key.
 */
package com.brineren.confluence.workflow.esignatures.ao.accesor;

import com.brineren.confluence.util.ActiveObjectsAccessor;
import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.ao.entity.SigningTokenRecordEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SigningTokenRecordAccessorImpl extends ActiveObjectsAccessor implements SigningTokenRecordAccessor {

    private static final Logger log = LoggerFactory.getLogger(SigningTokenRecordAccessorImpl.class);

    /**
     * createRecord runs in a transaction so the insert and its save commit together; the returned
     * entity carries the generated ID, which the argument does not need to have.
     */
    public BaseSigningTokenRecord save(final BaseSigningTokenRecord record) {
        return getAo().executeInTransaction(() -> createRecord(record));
    }

    private BaseSigningTokenRecord createRecord(final BaseSigningTokenRecord record) {
        // Every column is supplied as a DBParam at creation time, so the row is inserted with all
        // values at once.
        SigningTokenRecordEntity entity = getAo().create(
                SigningTokenRecordEntity.class,
                new DBParam(USER_KEY_FIELD, record.getUserKey()),
                new DBParam(SECRET_KEY_FIELD, record.getSecretKey()),
                new DBParam(CREATED_TIMESTAMP_FIELD, record.getCreatedTimestamp()),
                new DBParam(EXPIRY_TIMESTAMP_FIELD, record.getExpiryTimestamp()),
                new DBParam(LAST_SUCCESS_FIELD, record.getLastSuccess()),
                new DBParam(FAILED_ATTEMPTS_FIELD, record.getFailedAttempts())
        );
        entity.save();
        if (log.isDebugEnabled()) {
            log.debug("Signing Token record has been created: \n" + record.toString());
        }
        return entity;
    }

    /**
     * Binds the user key as a query parameter and returns the first matching row, or null when
     * there is none; if several rows share a key, the database's order decides which one is
     * returned.
     */
    public BaseSigningTokenRecord get(final String userKey) {
        List<BaseSigningTokenRecord> baseSigningTokenRecords = Arrays.asList(getAo().find(SigningTokenRecordEntity.class, USER_KEY_FIELD + " = ?",
                new Object[]{
                        userKey
                }
        ));
        return baseSigningTokenRecords != null && !baseSigningTokenRecords.isEmpty() ? baseSigningTokenRecords.get(0) : null;
    }

    /**
     * With a non-null user key, every row whose USER_KEY equals it is deleted; with a null key
     * nothing is deleted and only a warning is logged.
     */
    public void delete(final SigningRecordDeleteCriteria deleteCriteria) {
        if (deleteCriteria.getUserKey() != null) {
            String query = buildDeleteQuery(deleteCriteria);
            getAo().deleteWithSQL(SigningTokenRecordEntity.class, query, deleteCriteria.getUserKey());
        } else {
            log.warn("Trying to delete empty user in signing tokens. skipping");
        }
    }

    /**
     * Loads every row of the table in one query, with no filter or paging.
     */
    public List<BaseSigningTokenRecord> getAll() {
        return Arrays.asList(getAo().find(SigningTokenRecordEntity.class));
    }

    @Override
    public BaseSigningTokenRecord update(final BaseSigningTokenRecord baseSigningTokenRecord) {
        return getAo().executeInTransaction(() -> updateRecord(baseSigningTokenRecord));
    }

    /**
     * An existing ID selects the row directly; without one, the row is found by user key through
     * get.
     */
    private BaseSigningTokenRecord updateRecord(BaseSigningTokenRecord record) {

        SigningTokenRecordEntity storedTokenRecord;
        if (record.getId() == null) {
            storedTokenRecord = (SigningTokenRecordEntity) get(record.getUserKey());
        } else {
            storedTokenRecord = getAo().get(SigningTokenRecordEntity.class, record.getId());
        }

        // Failed attempts and last success are copied whenever they differ, so a null in the
        // record clears the stored value; a null expiry is ignored and keeps the stored timestamp.
        if (!Objects.equals(record.getFailedAttempts(), storedTokenRecord.getFailedAttempts())) {
            storedTokenRecord.setFailedAttempts(record.getFailedAttempts());
        }
        if (record.getExpiryTimestamp() != null) {
            if (!Objects.equals(record.getExpiryTimestamp(), storedTokenRecord.getExpiryTimestamp())) {
                storedTokenRecord.setExpiryTimestamp(record.getExpiryTimestamp());
            }
        }
        if (!Objects.equals(record.getLastSuccess(), storedTokenRecord.getLastSuccess())) {
            storedTokenRecord.setLastSuccess(record.getLastSuccess());
        }
        // The setters above only stage values on the entity, and this save writes them to the row.
        storedTokenRecord.save();
        if (log.isDebugEnabled()) {
            log.debug("Signing record has been updated: \n" + record.toString());
        }
        return storedTokenRecord;
    }

    /**
     * Returns the WHERE clause "USER_KEY = ?" when a user key is set, otherwise an empty string;
     * delete binds the key value itself when it runs the query.
     */
    private String buildDeleteQuery(final SigningRecordDeleteCriteria deleteCriteria) {
        final List<Object> values = new ArrayList<>();
        String queryClause = "";

        if (deleteCriteria.getUserKey() != null) {
            queryClause = USER_KEY_FIELD + " = ?";
            values.add(deleteCriteria.getUserKey());
        }

        return queryClause;
    }
}
