package com.brineren.confluence.documentActivity.ao.entity;

/**
 * Column set of one detail of a document activity record (columns ACTIVITY_ID, TYPE, VALUE, KEY),
 * also handed to the accessor as input. TYPE is an {@code ActionDetailType} value.
 */
public interface BaseActivityDetailsRecord {

    /**
     * The activity the detail belongs to (column ACTIVITY_ID).
     */
    ActivityRecordEntity getActivity();

    String getType();

    String getValue();

    String getKey();
}
