/*
 * Contract for one approval search filter: a single-clause query, or null when it does not apply.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.approvals;

import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;

import net.java.ao.Query;

public interface ApprovalFilterBuilder {


    Query build(ApprovalActivitySearchCriteria criteria);
}
