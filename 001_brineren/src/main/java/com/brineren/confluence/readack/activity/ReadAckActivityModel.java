package com.brineren.confluence.readack.activity;

import com.brineren.confluence.readack.model.ReadAckStatusType;

/**
 * One entry of a page's read confirmation activity, stored as JSON by public field: the page
 * status it records, when (epoch milliseconds) and the page version it concerns.
 */
public class ReadAckActivityModel {
    public ReadAckStatusType.PageStatusType status;
    public Long timestamp;
    public Integer version;

    public ReadAckActivityModel() {
    }

    public ReadAckActivityModel(ReadAckStatusType.PageStatusType status, Long timestamp, Integer version) {
        this.status = status;
        this.timestamp = timestamp;
        this.version = version;
    }
}
