package com.brineren.confluence.workflow.restv2.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Where a state leads: the states a page moves to when approved, rejected, updated, expired or when its tasks
 * are completed, the state it is submitted to, the states a user may select, and whether it is an end state
 * (no next state).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestTransitions {
    public String approved;
    public String rejected;
    public String updated;
    public String expired;
    public String completed;
    public String submit;
    public List<String> select;
    public Boolean end;
}
