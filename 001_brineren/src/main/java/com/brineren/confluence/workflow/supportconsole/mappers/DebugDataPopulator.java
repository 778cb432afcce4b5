/*
 * Collects a page's diagnostic data into one DebugData object. populateForTarget first reads the
 * upgrade record of the page's space, then fills the builder. Building it calls the state and
 * approval accessors, whose results are serialized to XML, and three private helpers that render
 * workflows, plugin and license details, and earlier approval checks as plain text. Each call
 * reads current data afresh. The only state the methods share is the line separator fixed in the
 * constructor.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpaceUpgradeAccessor;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.dao.sax.ApprovalChecksConverter;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DebugData;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("debugDataPopulator")
public class DebugDataPopulator implements SupportConsoleReportDataPopulator<DebugData, AbstractPage> {
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PluginAccessor pluginAccessor;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final SpaceUpgradeAccessor spaceUpgradeAccessor;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    /**
     * Platform line separator, captured once at construction; the text helpers mix it with literal
     * "\n", so line endings in the output can differ on platforms whose separator is not "\n".
     */
    private final String newLine;


    public DebugDataPopulator(final WorkflowAccessor workflowAccessor,
                              final WorkflowsFeatureManager workflowsFeatureManager,
                              final @ComponentImport PluginAccessor pluginAccessor,
                              final AdhocWorkflowsLicenseManager licenseManager,
                              final StateAccessor stateAccessor,
                              final ApprovalAccessor approvalAccessor,
                              final SpaceUpgradeAccessor spaceUpgradeAccessor,
                              final DocumentActivityUpgradeService documentActivityUpgradeService) {
        this.workflowAccessor = workflowAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pluginAccessor = pluginAccessor;
        this.licenseManager = licenseManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.spaceUpgradeAccessor = spaceUpgradeAccessor;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.newLine = System.lineSeparator();
    }

    @Override
    public DebugData populateForTarget(final AbstractPage target) {
        // The four upgrade values stay null when the space has no upgrade record, so the builder
        // receives nulls rather than defaults.
        String upgradeStatus = null;
        String upgradeDuration = null;
        Long upgradeStartedAt = null;
        Integer upgradeNumErrors = null;
        final UpgradeTaskRecord upgradeTaskRecord = spaceUpgradeAccessor.getSpaceUpgradeRecord(target.getSpace());
        if(upgradeTaskRecord != null) {
            upgradeStartedAt = upgradeTaskRecord.getStartedAt();
            upgradeStatus = upgradeTaskRecord.getStatus().toString();
            upgradeDuration = upgradeTaskRecord.getDuration();
            upgradeNumErrors = upgradeTaskRecord.getNumErrors();
        }

        return DebugData.builder()
                .latestState(PageStateConverter.convertToXml(stateAccessor.getLatestState(target)))
                .latestFinalState(PageStateConverter.convertToXml(stateAccessor.getLatestFinalState(target)))
                .statesXml(PageStateConverter.convertToXml(stateAccessor.getPageStates(target)))
                .approvalChecksXml(ApprovalChecksConverter.convertToXml(approvalAccessor.getApprovalChecks(target)))
                .latestApprovalCheck(ApprovalChecksConverter.convertToXml(approvalAccessor.getLatestApprovalCheck(target)))
                .finalApprovalCheck(ApprovalChecksConverter.convertToXml(approvalAccessor.getFinalApprovalCheck(target)))
                .preFinalApprovalChecks(getPreFinalChecks(target))
                .activeWorkflowInformation(getActiveWorkflowsInformation(target))
                .upgradeStatus(upgradeStatus)
                .upgradeStartedAt(upgradeStartedAt != null ? new Date(upgradeStartedAt) : null)
                .upgradeDuration(upgradeDuration)
                .upgradeNumErrors(upgradeNumErrors)
                .isPageUpgradePending(documentActivityUpgradeService.isPageUpgradePending(target))
                .pluginInfo(getPluginInfo()).build();
    }

    /**
     * Renders the page's workflows as two text sections. The first lists one line per workflow
     * with its label names and invert flag, and the second gives each workflow's name followed by
     * its markup. Headings say "Workflow" or "Approval" depending on the feature manager, so for
     * example "Active Workflows" or "Approval Markup". When the accessor returns null, a single
     * "No Active ...s" line is written instead; an empty list still writes both headings with no
     * entries under them.
     */
    private String getActiveWorkflowsInformation(final AbstractPage page) {
        StringBuilder debugsString = new StringBuilder();

        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        final String appName = workflowsFeatureManager.isWorkflowsApp() ? "Workflow" : "Approval";
        if (pageWorkflows != null) {
            List<Workflow> workflows = pageWorkflows.getWorkflows();

            debugsString.append("\n\nActive ").append(appName).append("s\n");
            for (Workflow workflow : workflows) {
                // Label names are appended through their string form, so the line reads like "Name
                // |  Labels: <labels> invertLabels: false".
                debugsString.append(workflow.getName()).append(" |  Labels: ").append(workflow.getLabelNames()).append(" invertLabels: ").append(workflow.isInvertLabels()).append(newLine);
            }

            debugsString.append(newLine).append(newLine).append(appName).append(" Markup").append("\n");
            for (Workflow workflow : workflows) {
                debugsString.append(workflow.getName()).append(newLine);
                debugsString.append(workflow.getWorkflowMarkup()).append(newLine).append(newLine);
            }
        } else {
            debugsString.append(newLine).append(newLine).append("No Active ").append(appName).append("s").append(newLine);
        }

        return debugsString.toString();
    }

    /**
     * Writes a heading, then the name and version of the enabled plugin registered under the
     * feature manager's key. It then appends the license message HTML and the license status name,
     * each only when it is not blank.
     */
    private String getPluginInfo() {
        StringBuilder debugsString = new StringBuilder();

        debugsString.append("Plugin and License info").append("\n");
        final Plugin plugin = pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey());
        debugsString.append(plugin.getName()).append(" ").append(plugin.getPluginInformation().getVersion()).append(newLine);
        PluginLicenseStatus status = licenseManager.getLicenseStatus();
        if (StringUtils.isNotBlank(status.getMessageHtml())) {
            debugsString.append(status.getMessageHtml()).append(newLine);
        }

        if (StringUtils.isNotBlank(status.getStatus().name())) {
            debugsString.append(status.getStatus().name()).append(newLine);
        }

        return debugsString.toString();
    }

    /**
     * Serializes the approval checks recorded before the page's last final state, passing null as
     * the second argument. A null or empty result yields an empty string, not the XML of an empty
     * array.
     */
    private String getPreFinalChecks(final AbstractPage target) {
        final List<ApprovalCheck> preFinalApprovalChecks = approvalAccessor.getApprovalChecksBeforeLastFinalState(target, null);
        if (preFinalApprovalChecks != null && !preFinalApprovalChecks.isEmpty()) {
            // EMPTY_ARRAY only supplies the element type to toArray; the length of the resulting
            // array comes from the list.
            final ApprovalCheck[] preFinalChecksArray = preFinalApprovalChecks.toArray(ApprovalCheck.EMPTY_ARRAY);
            return ApprovalChecksConverter.convertToXml(preFinalChecksArray);
        }

        return "";
    }
}
