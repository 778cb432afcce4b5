package com.brineren.confluence.readack.activity;

import com.brineren.confluence.readack.model.ReadAckStatusType;

/**
 * Every reader of a page version has confirmed.
 */
public class ReadAckCompletedActivityModel extends ReadAckActivityModel {

    public ReadAckCompletedActivityModel(Long ackTimestamp, int version) {
        super(ReadAckStatusType.PageStatusType.ACKNOWLEDGED, ackTimestamp, version);
    }
}
