/*
 * Represents one approver's decision on an approval check as an Activity, taking the performer,
 * date and comment from the approver. It exposes the approval name and its outcome as attributes.
 * It also turns the approver's e-signature kind and signature type into localized text that
 * describes how the approval was signed.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

import java.util.HashMap;
import java.util.Map;

public class ApprovalActivity extends Activity {

    private Approver approver;
    private ApprovalCheck approvalCheck;

    public ApprovalActivity(ApprovalCheck check, Approver approver) {
        super(approver.getUser(), approver.getDate());
        setComment(approver.getComment());
        this.approver = approver;
        approvalCheck = check;
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String,String> attributes = new HashMap<>();
        attributes.put("approvalName", approvalCheck.getName());
        attributes.put("approved", Boolean.toString(approver.isApproved()));
        return attributes;
    }

    public Approver getApprover() {
        return approver;
    }

    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "approval";
    }

    @Override
    public String getSignatureMode() {
        switch (approver.getESignature()) {
            case CONFLUENCE: {
                return getConfluenceSignatureMode(approver.getSignatureType());
            }
            case OTP: {
                return getOTPSignatureMode(approver.getSignatureType());
            }
            default: return "";
        }
    }


    /**
     * Only PASSWORD and USERID_AND_PASSWORD have message keys; any other type gives an empty
     * string. The OTP method below follows the same pattern with its own keys.
     */
    private String getConfluenceSignatureMode(SignatureType signatureType) {
        ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
        switch (signatureType) {
            case PASSWORD: return i18nBean.getText("com.brineren.activity.report.approval.esig.password");
            case USERID_AND_PASSWORD: return i18nBean.getText("com.brineren.activity.report.approval.esig.user");
            default: return "";
        }
    }

    private String getOTPSignatureMode(SignatureType signatureType) {
        ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
        switch (signatureType) {
            case PASSWORD: return i18nBean.getText("com.brineren.activity.report.approval.esig.otp.password");
            case USERID_AND_PASSWORD: return i18nBean.getText("com.brineren.activity.report.approval.esig.otp.user");
            default: return "";
        }
    }

}
