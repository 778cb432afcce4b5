package com.brineren.confluence.readack.activeObjects.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

/**
 * The table of read confirmation records, one row per reader and round of a page.
 */
@Table("CwReadAckRecord")
@Indexes({
        @Index(name = "pageid", methodNames = {"getPageId"}),
        @Index(name = "userkey", methodNames = {"getUserKey"}),
})
public interface ReadAckRecordEntity extends RawEntity<Long>, BaseReadAckRecord {
}
