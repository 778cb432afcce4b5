package com.brineren.confluence.dataextractor.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list of user keys kept as a JSON content property, e.g. the pending approvers of a page or the
 * assignees of its pending tasks: {"userKeyList":["key1","key2"]}. Each key is listed once, in the
 * order it was first added.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class UserKeyListContentProperty {

    @JsonProperty("userKeyList")
    private final Set<String> userKeyList = new LinkedHashSet<>();

    private UserKeyListContentProperty() {
    }

    public static UserKeyListContentProperty empty() {
        return new UserKeyListContentProperty();
    }

    /**
     * A list holding the given keys; null keys are left out.
     */
    public static UserKeyListContentProperty fromKeys(Collection<String> userKeys) {
        UserKeyListContentProperty property = new UserKeyListContentProperty();
        if (userKeys != null) {
            for (String userKey : userKeys) {
                if (userKey != null) {
                    property.userKeyList.add(userKey);
                }
            }
        }
        return property;
    }

    /**
     * The keys themselves, not a copy: callers add to it.
     */
    public Set<String> getUserKeyList() {
        return userKeyList;
    }

    @Override
    public String toString() {
        return "UserKeyListContentProperty" + userKeyList;
    }
}
