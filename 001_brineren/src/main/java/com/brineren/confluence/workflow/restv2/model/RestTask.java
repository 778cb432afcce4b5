package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A task a state creates on the page. The type is "default", "question" or "acknowledge".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestTask {
    public String name;
    public String type;
    public String assignee;
    public String note;
    public String dueDate;
}
