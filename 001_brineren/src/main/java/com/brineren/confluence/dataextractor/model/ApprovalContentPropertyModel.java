package com.brineren.confluence.dataextractor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One approval of a page in the approvals content property: its name, status ("approved",
 * "rejected" or "pending"), pending approvers, the completions of the current check, and whether
 * the approval has conditions beyond users, groups and permissions.
 */
public class ApprovalContentPropertyModel {

    public String name;
    public String status;
    public UserKeyListContentProperty pendingApprovers = UserKeyListContentProperty.empty();
    public List<CompletedContentPropertyModel> completed = new ArrayList<>();
    public boolean hasCondition;

    public ApprovalContentPropertyModel(String name) {
        this.name = name;
    }

    /**
     * A completion: the user key of the performer (null for one that is no user), the outcome and
     * the time in epoch milliseconds.
     */
    public static class CompletedContentPropertyModel {

        public String userKey;
        public String outcome;
        public String date;

        public CompletedContentPropertyModel(String userKey, String outcome, String date) {
            this.userKey = userKey;
            this.outcome = outcome;
            this.date = date;
        }
    }
}
