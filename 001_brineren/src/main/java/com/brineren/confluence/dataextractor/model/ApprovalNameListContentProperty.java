package com.brineren.confluence.dataextractor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of approval names kept as a JSON content property, e.g. the approved approvals of a page:
 * {"approvalNameList":["Review","Sign-off"]}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ApprovalNameListContentProperty {

    @JsonProperty("approvalNameList")
    private final List<String> approvalNameList = new ArrayList<>();

    /**
     * The names themselves, not a copy: callers add to it.
     */
    public List<String> getApprovalNameList() {
        return approvalNameList;
    }

    @Override
    public String toString() {
        return "ApprovalNameListContentProperty" + approvalNameList;
    }
}
