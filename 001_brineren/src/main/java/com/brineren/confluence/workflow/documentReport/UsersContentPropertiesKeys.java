/*
 * Names three content-property keys whose JSON holds lists of approver user keys, and turns those
 * keys into user models for reports. fromString matches a property name to a constant. getUserData
 * parses the JSON, and each key is resolved through the UserAccessor by getUserDataFromKey. Keys
 * that cannot be resolved are logged and dropped, so the output can be shorter than the input.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModelBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum UsersContentPropertiesKeys {
    COMALA_WORKFLOWS_PENDING_APPROVERS("comalaworkflowspendingapprovers"),
    COMALA_WORKFLOWS_FINISHED_APPROVERS("comalaworkflowsfinishedapprovers"),
    COMALA_WORKFLOWS_LAST_FINAL_VERSION_APPROVERS("comalaworkflowslastfinalversionapprovers");

    private static final Logger log = LoggerFactory.getLogger(UsersContentPropertiesKeys.class);
    private final String value;

    UsersContentPropertiesKeys(String value) {
        this.value = value;
    }

    /**
     * The match ignores case. An unknown name or a null gives an empty Optional, because
     * equalsIgnoreCase returns false for null.
     */
    public static Optional<UsersContentPropertiesKeys> fromString(String text) {
        return Arrays.stream(UsersContentPropertiesKeys.values())
                .filter(userData -> userData.value.equalsIgnoreCase(text))
                .findFirst();
    }

    /**
     * Reads the JSON object and uses its "userKeyList" entry. Invalid JSON is logged and gives an
     * empty list, and so does a missing entry, through the null check in the list overload. For
     * example, {"userKeyList":["k1","k2"]}, where only k1 is a known user, gives one model.
     */
    public List<UserContentPropertyModel> getUserData(String json, UserAccessor accessor) {
        List<UserContentPropertyModel> result = new ArrayList<>();
        Map approvers = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            approvers = mapper.readValue(json, LinkedHashMap.class);
        } catch (Exception ex) {
            log.warn("Cannot extract approvers key list from JsonContent Property {} : {}", json, this, ex);
        }

        if (approvers != null) {
            List<String> userKeyList = (List<String>) approvers.get("userKeyList");
            return getUserData(userKeyList, accessor);
        }
        return result;
    }

    /**
     * A null list gives an empty result. The keys keep their input order, and a duplicate key
     * produces a duplicate model.
     */
    public List<UserContentPropertyModel> getUserData(List<String> userKeyList, UserAccessor accessor) {
        List<UserContentPropertyModel> result = new ArrayList<>();
        if (userKeyList != null) {
            for (String key : userKeyList) {
                UserContentPropertyModel userContentPropertyModel = getUserDataFromKey(key, accessor);
                if (userContentPropertyModel != null) {
                    result.add(userContentPropertyModel);
                }
            }
        }
        return result;
    }

    /**
     * A known user gets a model with name, full name, profile picture URI and the original key,
     * and showAsLink is always true. An unknown key is logged and returns null, which the list
     * overload filters out.
     */
    public UserContentPropertyModel getUserDataFromKey(String key, UserAccessor accessor) {
        ConfluenceUser userByKey = accessor.getUserByKey(new UserKey(key));
        if (userByKey != null) {
            ProfilePictureInfo userProfilePicture = accessor.getUserProfilePicture(userByKey);
            return new UserContentPropertyModelBuilder()
                    .withUserName(userByKey.getName())
                    .withDisplayName(userByKey.getFullName())
                    .withPath(userProfilePicture.getUriReference())
                    .withUserKey(key)
                    .withShowAsLink(true)
                    .build();
        }

        log.warn("Could NOT resolve data for userKey {}", key);
        return null;
    }

}
