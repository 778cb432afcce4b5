package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

/**
 * Support data with a page's workflow internals: its states and approval checks as stored XML, its workflows with
 * their markup, the document activity upgrade of its space, and the plugin and licence, written to debug_data.txt
 * and logged as "debug data".
 */
@Data
@Builder
public class DebugData implements SupportData {

    private final String latestState;
    private final String latestFinalState;
    private final String statesXml;
    private final String approvalChecksXml;
    private final String latestApprovalCheck;
    private final String finalApprovalCheck;
    private final String preFinalApprovalChecks;
    private final String activeWorkflowInformation;
    private final String upgradeStatus;
    private final Date upgradeStartedAt;
    private final String upgradeDuration;
    private final Integer upgradeNumErrors;
    private final boolean isPageUpgradePending;
    private final String pluginInfo;

    @Override
    public String getLogClassName() {
        return "debug data";
    }

    @Override
    public String getFilename() {
        return "debug_data.txt";
    }
}
