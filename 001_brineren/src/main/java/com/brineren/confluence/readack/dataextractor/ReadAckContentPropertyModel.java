package com.brineren.confluence.readack.dataextractor;

import java.util.Date;

/**
 * The read-ack content property of a page, bound to JSON by public field.
 */
public class ReadAckContentPropertyModel {
    public String readAckStatus;
    public Integer ackUsers;
    public Integer pendingUsers;
    public Date readAckDueDate;
}
