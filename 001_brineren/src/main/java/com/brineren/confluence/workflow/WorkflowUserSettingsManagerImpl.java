/*
 * Keeps the watched-pages in-app notification setting as a string property on each user's personal
 * information object, which is created on first access. The setting is on unless a non-blank
 * stored value says otherwise.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WorkflowUserSettingsManagerImpl implements WorkflowUserSettingsManager {
    protected final PersonalInformationManager personalInformationManager;
    protected final ComalaPropertiesSetManager contentPropertyManager;

    protected static final String INAPPNOTIFY_WATCHEDPAGES = "com.brineren.confluence.workflow.inAppNotifyWatchedPages";

    public WorkflowUserSettingsManagerImpl(@ComponentImport PersonalInformationManager personalInformationManager, ComalaPropertiesSetManager contentPropertyManager) {
        this.personalInformationManager = personalInformationManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public boolean isInAppNotifyWatchedPages(ConfluenceUser user) {
        // getOrCreate means even a read can create the personal information record for a user who
        // has none.
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(user);
        String notify = contentPropertyManager.getStringProperty(pi, INAPPNOTIFY_WATCHEDPAGES);
        // A missing or blank property means the user never chose, so the default of true applies.
        if (StringUtils.isNotBlank(notify)) {
            // parseBoolean yields true only for "true" in any letter case; any other non-blank
            // text turns notifications off.
            return Boolean.parseBoolean(notify);
        }
        return true;
    }

    @Override
    public void setInAppNotifyWatchedPages(ConfluenceUser user, boolean notify) {
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(user);
        // Stored as the text "true" or "false", which the getter parses back.
        contentPropertyManager.setStringProperty(pi, INAPPNOTIFY_WATCHEDPAGES, Boolean.toString(notify));
    }
}
