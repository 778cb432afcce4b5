/*
 * Holds the REST view of one approval: its full and shortened name, a generated id, approve and
 * reject state and permissions, a display mark, a signature type string and the actions a user may
 * take. The full constructor derives all of these from its arguments once. The setters only
 * overwrite single fields and do not recompute the derived ones. Actions go through addAction,
 * which also fixes the default action as the first one added. Subclasses call it after super to
 * append their own actions.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AbstractApproval {

    /**
     * Names longer than this are cut for shortName; a 35-character name becomes its first 30
     * characters plus "...", 33 characters in all.
     */
    public static final int MAX_NAME_LENGTH = 30;

    private String name;

    private String shortName;

    /**
     * Protected so subclasses can extend the id built by the constructor.
     */
    protected String id;
    private boolean approved, rejected, canApprove, canReject;
    private String mark;
    private String signatureType;

    private ValidActions defaultAction;

    /**
     * Keeps the order of addition; entries are the ValidActions constants.
     */
    protected List<ValidActions> actions;

    public AbstractApproval() {
    }

    /**
     * name must be non-null, since its length and hash are read.
     */
    public AbstractApproval(String name, boolean approved, boolean rejected, boolean canApprove, boolean canReject, SignatureType signatureType) {
        this.name = name;
        if (name.length() > MAX_NAME_LENGTH)
            shortName = name.substring(0, MAX_NAME_LENGTH) + "...";
        else
            shortName = name;

        this.approved = approved;
        this.rejected = rejected;
        this.canApprove = canApprove;
        this.canReject = canReject;
        // Approved takes precedence: if both approved and rejected are true the mark is
        // "approved"; when neither is true the mark is empty.
        if (approved)
            mark = "approved";
        else if (rejected)
            mark = "rejected";
        else {
            mark = "";
        }
        // A null type and NONE both become an empty string; any other value is stored as its enum
        // constant name.
        if (signatureType != null && signatureType != SignatureType.NONE) {
            this.signatureType = signatureType.name();
        } else
            this.signatureType = "";
        this.actions = new ArrayList<>();
        // APPROVE is added before REJECT, so when both are allowed APPROVE becomes the default
        // action.
        if (canApprove)
            addAction(ValidActions.APPROVE);
        if (canReject)
            addAction(ValidActions.REJECT);
        // Built from the name's hash, so equal names give equal ids; the name "ab" hashes to 3105
        // and yields "approvalv2-3105", and a negative hash gives a double dash.
        id = "approvalv2-" + name.hashCode();
    }

    public String getName() {
        return name;
    }

    public boolean isCanApprove() {
        return canApprove;
    }

    public boolean isCanReject() {
        return canReject;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isRejected() {
        return rejected;
    }

    public String getMark() {
        return mark;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public void setCanApprove(boolean canApprove) {
        this.canApprove = canApprove;
    }

    public void setCanReject(boolean canReject) {
        this.canReject = canReject;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public String getId() {
        return id;
    }

    /**
     * The first action added becomes the default unless a default is already set; later additions
     * leave it unchanged. actions must already exist, which only the full constructor or
     * setActions ensures.
     */
    public void addAction(ValidActions action) {
        if (defaultAction == null)
            defaultAction = action;
        this.actions.add(action);
    }

    public List<ValidActions> getActions() {
        return actions;
    }

    public ValidActions getDefaultAction() {
        return defaultAction;
    }

    /**
     * Bound through its getter/setter pairs, so the translated text from getCaption is written
     * rather than the stored key.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class ValidActions {

        public final static ValidActions APPROVE = new ValidActions("approve", "approvalsworkflow.approval.approve");
        public final static ValidActions REJECT = new ValidActions("reject", "approvalsworkflow.approval.reject");
        public final static ValidActions ASSIGN = new ValidActions("assign", "approvalsworkflow.approval.assign");
        public final static ValidActions UNASSIGN = new ValidActions("unassign", "approvalsworkflow.approval.unassign");
        public final static ValidActions DELETE = new ValidActions("delete", "approvalsworkflow.approval.delete");

        // These are the underlying i18n keys
        private String caption;
        private String id;

        ValidActions() {
        }

        ValidActions(String id, String key) {
            this.id = id;
            this.caption = key;
        }

        // These returns the translated string.
        public String getCaption() {
            // Looks up the translation on every call, so the result follows the current i18n bean.
            return ComalaI18nBean.getComalaI18nBean().getText(caption);
        }

        public String getId() {
            return id;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setId(String id) {
            this.id = id;
        }

    }

    public String getShortName() {
        return shortName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDefaultAction(ValidActions defaultAction) {
        this.defaultAction = defaultAction;
    }

    public void setActions(List<ValidActions> actions) {
        this.actions = actions;
    }

}
