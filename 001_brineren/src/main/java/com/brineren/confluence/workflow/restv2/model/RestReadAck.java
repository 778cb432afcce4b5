package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A read confirmation: who is asked to confirm reading, by when, and whether the due date may be changed and
 * approvers may request confirmations. Both flags are on unless set to false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestReadAck {
    public RestItemList users;
    public RestItemList groups;
    public String dueDate;
    public Boolean changeDueDate;
    public Boolean approverRequestOption;
}
