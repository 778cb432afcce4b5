/*
 * Maps the record columns to the CwSigningRecord table with a Long key and an index on the user
 * key, the column used for lookups and deletes.
 */
package com.brineren.confluence.workflow.esignatures.ao.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Table("CwSigningRecord")
@Indexes({
        @Index(name = "userkey", methodNames = {"getUserKey"}),
})
public interface SigningTokenRecordEntity extends RawEntity<Long>, BaseSigningTokenRecord {
}
