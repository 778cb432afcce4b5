package com.brineren.confluence.workflow.esignatures.ao.accesor;

import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;

import java.util.List;

public interface SigningTokenRecordAccessor {

    /**
     * Column names used by the implementation in DBParam values and where clauses. They must match
     * the columns of the entity's table.
     */
    String ID_FIELD = "ID";
    String USER_KEY_FIELD = "USER_KEY";
    String SECRET_KEY_FIELD = "SECRET_KEY";
    String CREATED_TIMESTAMP_FIELD = "CREATED_TIMESTAMP";
    String EXPIRY_TIMESTAMP_FIELD = "EXPIRY_TIMESTAMP";
    String LAST_SUCCESS_FIELD = "LAST_SUCCESS";
    String FAILED_ATTEMPTS_FIELD = "FAILED_ATTEMPTS";

    /**
     * Save the given record
     * @param recordEntity the entity to save
     * @return Returns the record
     */
    BaseSigningTokenRecord save(final BaseSigningTokenRecord recordEntity);


    /**
     * Retrieve the signing token record of the given user
     * @param userKey the user key
     * @return Returns the signing token record, or null if there is none
     */
    BaseSigningTokenRecord get(final String userKey);


    /**
     * Delete records that match the specified criteria
     * @param deleteCriteria the delete criteria
     */
    void delete(final SigningRecordDeleteCriteria deleteCriteria);

    /**
     * Retrieve all signingTokenRecordEntities stored in the database
     * @return Returns list of all signingTokenRecordEntities stored in the database
     */
    List<BaseSigningTokenRecord> getAll();

    /**
     * Looks up the stored record by ID, or by user key when the ID is null. It copies failed
     * attempts, last success and a non-null expiry onto that record and returns the stored entity.
     */
    BaseSigningTokenRecord update(final BaseSigningTokenRecord baseSigningTokenRecord);

}
