/*
 * Represents one assigned user's approval, built from an AssignedApprover and the User it belongs
 * to. It adds flags for whether it can be removed and whether it is past, and an optional comment.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.AssignedApprover;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "approver")
@XmlAccessorType(XmlAccessType.FIELD)
public class Approver extends AbstractApproval {
    User user;
    boolean canRemove;
    String comment;
    boolean past;

    public Approver() {

    }

    public Approver(User user, AssignedApprover assignedApprover, boolean canRemove) {
        super(assignedApprover.getName(), assignedApprover.isApproved(), assignedApprover.isRejected(),
                assignedApprover.canApprove(), assignedApprover.canReject(), assignedApprover.getSignatureType());
        this.user = user;
        // Extends the base id with the user name's hash, giving "approvalv2-<name hash>-<user name
        // hash>"; user and its name must be non-null.
        id = super.getId() + "-" + user.getName().hashCode();
        this.canRemove = canRemove;
        // DELETE follows any APPROVE or REJECT, so it is the default action only when neither was
        // allowed.
        if (canRemove)
            this.addAction(ValidActions.DELETE);
    }

    public boolean isCanRemove() {
        return canRemove;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPast() {
        return past;
    }

    public void setPast(boolean past) {
        this.past = past;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
