/*
 * Web action for the upgrade reporting page: it always reports success, tells the page whether the
 * current user may administer the whole application, and picks a documentation link by app code.
 */
package com.brineren.confluence.documentActivity.upgrade.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;

public class UpgradeReportingAction extends ConfluenceActionSupport {
    private final String docoUrlCDM = "https://docs.example/cdmdc/doc/documentactivityupgrade/gtuVpT";
    private final String docoUrlCDC = "https://docs.example/cdcdc/doc/documentactivityupgrade/dx8527";
    private final String docoUrlCDA = "https://docs.example/cdcdc/doc/documentactivityupgrade/dx8527";


    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }

    public boolean isPermitted(){
        // True only for users holding global administer permission on the application.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Case-insensitive match: "cda" or "CDC" choose their own links, and any other code falls back
     * to the CDM link.
     */
    public String getDocoUrl( String app){
        String url = docoUrlCDM;

        if(app.equalsIgnoreCase("cda"))
            url = docoUrlCDA;
        else if (app.equalsIgnoreCase("cdc"))
            url = docoUrlCDC;

        return url;
    }
}
