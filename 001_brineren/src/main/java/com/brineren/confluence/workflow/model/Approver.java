package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.SignatureType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One user's decision on an approval check: who approved or rejected, when, with which comment,
 * under which role, and how it was signed. Kept in the check's approver list, oldest first.
 */
public class Approver implements Approval, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String OUTCOME_APPROVED = "approved";
    public static final String OUTCOME_REJECTED = "rejected";

    private String name;
    private String user;
    private Date date;
    private String comment;
    private boolean approved;
    private String role;
    private SignatureType signatureType = SignatureType.NONE;
    private ESignatureCredentials.Credentials eSignature = ESignatureCredentials.Credentials.CONFLUENCE;

    public Approver() {
    }

    public Approver(String user, Date date, String comment, boolean approved) {
        this.user = user;
        this.date = date;
        this.comment = comment;
        this.approved = approved;
    }

    /**
     * The name of the approval decided on; the check sets it when the approver is added.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The user name of the approver.
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPerformer() {
        return user;
    }

    @Override
    @Deprecated
    public String getUserName() {
        return user;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * True for an approval, false for a rejection.
     */
    @Override
    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * The role the approver was assigned under, or null.
     */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * What the approver gave to sign the decision; NONE when it was not signed.
     */
    @Override
    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * A null type is kept as NONE.
     */
    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType == null ? SignatureType.NONE : signatureType;
    }

    /**
     * Which credentials signed the decision: the Confluence password or a one-time password.
     */
    public ESignatureCredentials.Credentials getESignature() {
        return eSignature;
    }

    /**
     * A null value is kept as the Confluence credentials.
     */
    public void setESignature(ESignatureCredentials.Credentials eSignature) {
        this.eSignature = eSignature == null ? ESignatureCredentials.Credentials.CONFLUENCE : eSignature;
    }

    /**
     * "approved" or "rejected".
     */
    @Override
    public String getOutcome() {
        return approved ? OUTCOME_APPROVED : OUTCOME_REJECTED;
    }

    /**
     * The approval name; decisions have no id of their own.
     */
    @Override
    public String getActivityId() {
        return name == null ? "" : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Approver that = (Approver) o;
        return approved == that.approved
                && Objects.equals(name, that.name)
                && Objects.equals(user, that.user)
                && Objects.equals(date, that.date)
                && Objects.equals(comment, that.comment)
                && Objects.equals(role, that.role)
                && signatureType == that.signatureType
                && eSignature == that.eSignature;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, user, date, comment, approved);
    }

    @Override
    public String toString() {
        return getOutcome() + " by " + user + " at " + (date == null ? null : date.getTime())
                + (comment == null || comment.isEmpty() ? "" : " with comment '" + comment + "'");
    }
}
