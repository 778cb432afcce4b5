package com.brineren.confluence.documentActivity.ao.entity;

/**
 * Where a stored activity record came from; the name is stored in the ORIGIN column.
 */
public enum ActivityRecordOrigin {
    /**
     * Recorded when a workflow event happened.
     */
    ORIGIN_EVENT,
    /**
     * Generated from the legacy history by the document activity upgrade.
     */
    ORIGIN_UPGRADE
}
