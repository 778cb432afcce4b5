/*
 * Derives identification data for the running plug-in from two platform services. The UPM licence
 * manager supplies the plug-in key, and the plugin accessor turns that key into the enabled
 * plug-in's version. getAppInfo joins a short acronym with that version using an underscore; the
 * acronym is picked by matching the key against three known keys. Nothing is cached, so every call
 * reads the services again. An unknown key or missing plug-in information is logged as an error
 * and reported as null.
 */
package com.brineren.confluence.license;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultComalaDocumentAppManager implements ComalaDocumentAppManager {
    private static final Logger log = LoggerFactory.getLogger( DefaultComalaDocumentAppManager.class);
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;
    /**
     * The three plug-in keys recognised by getAcronym, each paired with one of the acronym
     * constants below.
     */
    private static final String COMALA_DOCUMENT_MANAGEMENT = "com.brineren.workflow";
    private static final String COMALA_DOCUMENT_CONTROL = "com.brineren.cloud.approvals";
    private static final String COMALA_DOCUMENT_APPROVAL = "com.brineren.workflow.approvals";
    private static final String COMALA_DOCUMENT_MANAGEMENT_ACRONYM = "CDM";
    private static final String COMALA_DOCUMENT_CONTROL_ACRONYM = "CDC";
    private static final String COMALA_DOCUMENT_APPROVAL_ACRONYM = "CDA";
    
    public DefaultComalaDocumentAppManager(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PluginAccessor pluginAccessor){
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public String getPluginKey(){
        return pluginLicenseManager.getPluginKey();
    }
    
    @Override
    public String getVersionNumber(){
        // Looks up the enabled plug-in under the licence manager's key and reads the version from
        // its plug-in information. A null information object gives a logged error and a null
        // version.
        PluginInformation pluginInformation = pluginAccessor.getEnabledPlugin(getPluginKey()).getPluginInformation();
        if(pluginInformation != null){
            return pluginInformation.getVersion();
        }
        log.error("There has been an error retrieving the app version.");
        return null;
    }

    @Override
    public String getAppInfo() {
        // getAcronym is evaluated twice, once for the check and once for the text, and each call
        // reads the key again. Example: a key equal to COMALA_DOCUMENT_MANAGEMENT gives CDM, an
        // underscore, then the version. An unknown key logs once in getAcronym and once here, then
        // returns null.
        if(getAcronym() != null){
            return getAcronym() + "_" + getVersionNumber();
        }
        log.error("There has been an error retrieving the app info.");
        return null;
    }

    private String getAcronym(){
        String pluginKey = getPluginKey();
        // Switching on a String compares with equals, so the key must match exactly. A null key
        // makes the switch throw NullPointerException, and any other unlisted key logs an error
        // and yields null.
        switch (pluginKey){
            case COMALA_DOCUMENT_MANAGEMENT:
                return COMALA_DOCUMENT_MANAGEMENT_ACRONYM;
            case COMALA_DOCUMENT_CONTROL:
                return COMALA_DOCUMENT_CONTROL_ACRONYM;
            case COMALA_DOCUMENT_APPROVAL:
                return COMALA_DOCUMENT_APPROVAL_ACRONYM;
            default:
                log.error("There has been an error retrieving the acronym of the plugin.");
                return null;
        }
    }
}
