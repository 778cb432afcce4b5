/*
 * Adds an approval name to the activity search criteria;
 * ActivityRecordAccessorImpl.searchByApproval passes it to the approvals filter processor.
 */
package com.brineren.confluence.documentActivity.ao;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class ApprovalActivitySearchCriteria extends ActivitySearchCriteria {

    private String approvalName;

    public String getApprovalName() {
        return approvalName;
    }

    public void setApprovalName(String approvalName) {
        this.approvalName = approvalName;
    }
}
