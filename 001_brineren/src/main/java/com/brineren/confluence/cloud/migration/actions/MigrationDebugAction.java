/*
 * An admin-only debug action that renders, as JSON, the migration data that would be produced for
 * one space. execute checks the license, generates current page activities for the space key, and
 * passes them to generateMigrationDebugData. It then serializes the resulting Migration with
 * Jackson and stores the text in migrationStr for the view. An unlicensed instance gets a plain
 * message instead of data. Serialization problems produce an empty JSON object, while generation
 * failures propagate.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionDetail;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionType;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionDetailMixing;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionTypeMixing;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationDebugAction extends ConfluenceActionSupport {

    private static final Logger log = LoggerFactory.getLogger(MigrationDebugAction.class);

    private GenerateCloudMappings generateCloudMappings;
    private GeneratePageActivityMigrationData pageActivityGeneratorUseCase;

    private AdhocWorkflowsLicenseManager licenseManager;

    /**
     * Holds either the rendered JSON, "{}" or "Invalid license" after execute.
     */
    private String migrationStr;

    private String spaceKey;

    @Override
    public String execute() {
        // Without a license the text "Invalid license" is shown in place of JSON, and SUCCESS is
        // still returned.
        if (!licenseManager.isLicensed()) {
            migrationStr = "Invalid license";
            return SUCCESS;
        }
        // The one space key from the request is wrapped as a one-element list. A missing parameter
        // gives a list holding null.
        List<String> spaceList = Collections.singletonList(spaceKey);
        try {
            // The generated map is copied into a new HashMap before it is handed to
            // generateMigrationDebugData.
            Map<AbstractPage, List<Activity>> pageActivitiesMap = new HashMap<>(this.pageActivityGeneratorUseCase.generatePageCurrentActivityForSpace(spaceList));
            Migration migration = generateCloudMappings.generateMigrationDebugData(pageActivitiesMap);

            String result;
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Mixins attach Jackson annotations to the nested Type classes without changing
                // them. What they change is defined in ActionDetailMixing and ActionTypeMixing.
                mapper.addMixIn(ActionDetail.Type.class, ActionDetailMixing.class);
                mapper.addMixIn(ActionType.Type.class, ActionTypeMixing.class);
                // Null properties are left out of the JSON.
                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                result = mapper.writeValueAsString(migration);
                // A null migration serializes as the literal null. That literal and any
                // serialization error both become "{}", so the view always receives a JSON object.
                if (result.equalsIgnoreCase("null")) {
                    result = "{}";
                }
            } catch (Exception e) {
                log.error("Error serializing data {}", migration, e);
                result = "{}";
            }
            migrationStr = result;
            return SUCCESS;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isPermitted() {
        // Only application-wide administrators may run this. No check is made against the
        // requested space.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public String getMigrationStr() {
        return migrationStr;
    }

    @ParameterSafe
    public void setMigrationStr(String migrationStr) {
        this.migrationStr = migrationStr;
    }

    public void setGenerateCloudMappings(GenerateCloudMappings generateCloudMappings) {
        this.generateCloudMappings = generateCloudMappings;
    }

    public void setPageActivityGeneratorUseCase(GeneratePageActivityMigrationData pageActivityGeneratorUseCase) {
        this.pageActivityGeneratorUseCase = pageActivityGeneratorUseCase;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @ParameterSafe
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return this.spaceKey;
    }

}
