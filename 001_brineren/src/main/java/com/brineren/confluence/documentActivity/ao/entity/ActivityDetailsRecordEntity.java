/*
 * Stored row of one activity detail, with BaseActivityDetailsRecord's columns.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * ActivityRecordMapper produces one row per typed action detail.
 */
@Table("CwActivityDetail")
public interface ActivityDetailsRecordEntity extends Entity, BaseActivityDetailsRecord {
}
