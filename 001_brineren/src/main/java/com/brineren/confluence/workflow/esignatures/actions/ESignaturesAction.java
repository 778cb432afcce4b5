/*
 * Backs the global e-signatures admin page. execute does no work and returns SUCCESS. The view is
 * served through the public methods: wiki rendering, the license message, an administrator check,
 * and the choice of documentation links. The collaborators are set through setters, so they must
 * be injected before these methods are used.
 */
package com.brineren.confluence.workflow.esignatures.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

public class ESignaturesAction extends ConfluenceActionSupport {

    @ComponentImport
    private WikiStyleRenderer wikiStyleRenderer;
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;

    /**
     * These four links are picked by getDocoUrl and getEsignatureUrl according to the app
     * argument.
     */
    private String docoUrlCDM = "https://docs.example/cdmdc/doc/glbalconfigesignatures/l3sdBi";
    private String docoUrlCDC = "https://docs.example/cdcdc/doc/globaladmin/AVMT5M";
    private String esignatureUrlCDM = "https://docs.example/cdmdc/doc/userguideesignature/5y82fH";
    private String esignatureUrlCDC = "https://docs.example/cdcdc/doc/esignatures/rWJh7I";

    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    public String render(String body) {
        final PageContext context = new PageContext();
        // Rendering uses a fresh PageContext for each call, so one render leaves no state behind
        // for the next.
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public String getWorkflowLicenseMessageHtml() {
        return this.licenseManager.getLicenseStatus().getMessageHtml();
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public boolean isPermitted() {
        // permissionManager is inherited from ConfluenceActionSupport. This returns true only for
        // users with application-wide ADMINISTER permission.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }

    /**
     * "cdc" in any letter case selects the CDC link, and every other value selects the CDM link. A
     * null app throws, because equalsIgnoreCase is called on it.
     */
    public String getDocoUrl(String app) {
        return app.equalsIgnoreCase("cdc") ? this.docoUrlCDC : this.docoUrlCDM;
    }

    public String getEsignatureUrl(String app) {
        return app.equalsIgnoreCase("cdc") ? this.esignatureUrlCDC : this.esignatureUrlCDM;
    }
}
