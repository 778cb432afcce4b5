package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.Approver;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An approval of a page's current state in its workflow status: whether it is approved or rejected
 * and the approvers with their decisions and comments. nameTranslation is set only for the built-in
 * approval name, when the app translates it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentApproval {
    public String id;
    public String name;
    public String nameTranslation;
    public boolean approved;
    public boolean rejected;
    public List<Approver> approvers;

    /**
     * JAXB and Jackson need this constructor to create the object before filling its fields.
     */
    public ContentApproval() {
    }

    public ContentApproval(Approval approval) {
        this.id = approval.getId();
        this.name = approval.getName();
        this.approved = approval.isApproved();
        this.rejected = approval.isRejected();
        this.approvers = approval.getApprovers();
    }
}
