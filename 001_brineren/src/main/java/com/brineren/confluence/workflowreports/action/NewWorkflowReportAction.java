/*
 * Backs the space-level workflow report page. execute does no work and always returns SUCCESS, so
 * the page template pulls its data through the public getters. Those getters rebuild JSON strings
 * on every call from the space's saved column settings, the states found in the space, its active
 * workflows and the read-acknowledgement statuses. The key getters give the template fixed names
 * to file each block under. isPermitted layers the space's history-visibility setting over the
 * base space-action check. Services arrive through the setters and must be set before any getter
 * runs.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.dao.SpaceUIConfigDao;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.model.ReadAckSpaceReportSettings;
import com.brineren.confluence.readack.service.ReadAckSearchService;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.model.Workflow;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewWorkflowReportAction extends AbstractSpaceAction implements SpaceAware {
    private final static Logger log = LoggerFactory.getLogger(NewWorkflowReportAction.class);

    /**
     * Fixed names handed to the template by the key getters below; renaming one changes the name
     * the page sees for that data block.
     */
    public static final String REPORT_SETTINGS_KEY = "reportColumnSettings";
    public static final String REPORT_FILTER_STATES_KEY = "filterStates";
    public static final String REPORT_FILTER_WORKFLOWS_KEY = "filterWorkflows";
    public static final String READACK_REPORT_SETTINGS_KEY = "readAckReportColumnSettings";
    public static final String READACK_REPORT_FILTER_STATUS_KEY = "readAckFilterStatus";
    public static final String READACK_REPORT_SHOW_READACK_TAB_KEY = "showReadAckReport";

    /**
     * isPermitted uses this imported platform service to run the visibility and permission lookups
     * under a read-only access exemption.
     */
    @ComponentImport
    private AccessModeService accessModeService;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private SpaceUIConfigDao spaceUIConfigDao;
    private ApprovalsSearchService approvalsSearchService;
    private WorkflowService workflowService;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private DataExtractorManager dataExtractorManager;
    private ReadAckSearchService readAckSearchService;
    @ComponentImport
    private DarkFeatureManager darkFeatureManager;
    
    public String execute() {
    	return SUCCESS;
    }

    /**
     * Serialises the space's saved column settings with Jackson. On a serialisation error it logs
     * only the message and returns null instead of throwing, so the template receives null.
     */
    private String buildReportColumnSettingsJSON() {
        String result;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString(spaceUIConfigDao.getSpaceUIConfig(getSpaceKey()).getRestSettings());
        } catch (IOException e) {
            log.error(e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Builds the JSON array by hand. Each state goes through String.valueOf, is escaped by
     * Jackson's JsonStringEncoder and is wrapped in quotes, and List.toString joins the results
     * with a comma and a space inside brackets. States Draft and Review give ["Draft", "Review"],
     * and no states give [].
     */
    private String buildReportStateFilterJSON() {
        return approvalsSearchService.getSpaceStates(getSpaceKey())
                                     .stream()
                                     .map(state -> "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(state))) + "\"")
                                     .collect(Collectors.toList())
                                     .toString();
    }

    private String buildReportWorkflowFilterJSON() {
        // Outside the workflows app the result is an empty string rather than an empty array, so
        // callers receive "" instead of [].
        if(!workflowsFeatureManager.isWorkflowsApp()) {
            return "";
        }

        List<Workflow> workflows = workflowService.getWorkflows(getSpaceKey());
        List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();

        // Only active workflows are kept, each as its name plus its state names, in the order the
        // service returns them.
        for(Workflow workflow : workflows) {
            if(workflow.isActive()) {
                RestSpaceReportFilterWorkflow restWorkflow = new RestSpaceReportFilterWorkflow();

                restWorkflow.name = workflow.getName();
                restWorkflow.states = workflow.getStateNames();
                restWorkflows.add(restWorkflow);
            }
        }

        String result;

        // Follows the same failure rule as the column settings: the error is logged and null is
        // returned.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString(restWorkflows);
        } catch (IOException e) {
            log.error(e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * These settings come from a freshly constructed ReadAckSpaceReportSettings, so they are its
     * defaults and are not read per space. Errors yield null.
     */
    private String buildReadAckColumnSettingsJSON() {
        String result;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString((new ReadAckSpaceReportSettings()).getRestSettings());
        } catch (IOException e) {
            log.error(e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Lists every PageStatusType constant in declaration order, quoted through its toString, in
     * the same bracketed List.toString form. Two constants A and B give ["A", "B"].
     */
    private String buildReadAckStatusFilterJSON() {
        return Arrays.stream(ReadAckStatusType.PageStatusType.values())
                        .map(status -> "\"" + status + "\"")
                        .collect(Collectors.toList())
                        .toString();
    }

    /**
     * Each call rebuilds the JSON and queries the search service again; nothing is cached.
     */
    public String getReportStateFilter() {
        return buildReportStateFilterJSON();
    }

    public String getReportColumnSettings() {
        return buildReportColumnSettingsJSON();
    }

    public String getReportWorkflowFilter() {
        return buildReportWorkflowFilterJSON();
    }

    public String getReportColumnSettingsId() {
    	return REPORT_SETTINGS_KEY;
    }

    public String getReportFilterStatesKey() {
        return REPORT_FILTER_STATES_KEY;
    }

    public String getReportFilterWorkflowsKey() {
        return REPORT_FILTER_WORKFLOWS_KEY;
    }

    public String getReadackReportSettingsKey() {
        return READACK_REPORT_SETTINGS_KEY;
    }

    public String getReadackReportFilterStatesKey() {
        return READACK_REPORT_FILTER_STATUS_KEY;
    }

    public String getReadackReportShowReadAckTabKey() {
        return READACK_REPORT_SHOW_READACK_TAB_KEY;
    }

    public String getReadackReportColumnSettings() {
        return buildReadAckColumnSettingsJSON();
    }

    public String getReadackStatusFilter() {
        return buildReadAckStatusFilterJSON();
    }

	/**
	 * The read-acknowledgement tab is shown only when a dark feature is on for all users and the
	 * space has read-acknowledgement data. The feature check runs first, so the space search is
	 * skipped while the feature is off. It reads the space field directly, so the space must
	 * already be resolved.
	 */
	public boolean showReadAckReport() {
		if (!darkFeatureManager
				.isFeatureEnabledForAllUsers("brineren.workflows.readack.report.show")) {
			return false;
		}
		return readAckSearchService.spaceHasReadAck(this.space.getKey());
	}

    @Override
    public boolean isPermitted() {
        // The base check is evaluated before the exemption block and is then combined with the
        // visibility rule.
        boolean superIsPermitted = super.isPermitted();
        return accessModeService.withReadOnlyAccessExemption(() -> {
            // CONTRIBUTORS also needs edit-space permission and ANY needs view-space permission.
            // Any other value, including null, falls back to the base result alone.
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getSpaceKey());
            if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                return superIsPermitted && spacePermissionManager.hasPermission(SpacePermission.EDITSPACE_PERMISSION, space, AuthenticatedUserThreadLocal.get());
            } else
            if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return superIsPermitted && spacePermissionManager.hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, AuthenticatedUserThreadLocal.get());
            }
            return superIsPermitted;
        });
    }
    
    /**
     * True for users who may set the space's permissions or who are Confluence administrators; the
     * administrator lookup runs only when the first check fails.
     */
    public boolean isSpaceAdmin() {
    	return spacePermissionManager.hasPermission(SpacePermission.SET_SPACE_PERMISSIONS, space, getAuthenticatedUser()) || permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    /**
     * Tells the base space action to require a resolved space and view permission on it.
     */
    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    public void setSpaceUIConfigDao(SpaceUIConfigDao spaceUIConfigDao) {
        this.spaceUIConfigDao = spaceUIConfigDao;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setApprovalsSearchService(ApprovalsSearchService approvalsSearchService) {
        this.approvalsSearchService = approvalsSearchService;
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
        this.dataExtractorManager = dataExtractorManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

	public void setReadAckSearchService(ReadAckSearchService readAckSearchService) {
		this.readAckSearchService = readAckSearchService;
	}

	public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
		this.darkFeatureManager = darkFeatureManager;
	}
}
