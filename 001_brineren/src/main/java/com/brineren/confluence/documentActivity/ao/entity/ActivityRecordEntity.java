/*
 * Active Objects table of activity rows with a String primary key instead of Entity's integer ID.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

@Table("CwActivityRecord")
public interface ActivityRecordEntity extends RawEntity<String>, BaseActivityRecord {
}
