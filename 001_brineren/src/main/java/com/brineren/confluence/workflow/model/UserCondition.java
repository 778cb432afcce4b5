package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;

import java.util.Arrays;

/**
 * Holds when the current user is one of the listed users (comma separated names; value
 * references such as @creator@ are resolved through the value store). The type names the
 * parameter it is written with: "user", or "allowedassignusers" for who may assign.
 */
public class UserCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "user";
    public static final String ALLOWED_ASSIGN_TYPE = "allowedassignusers";

    private final String type;

    public UserCondition(String type, boolean negate, String users) {
        super(negate, users);
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    protected boolean test(ValueStore valueStore) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || getValue() == null) {
            return false;
        }
        String users = valueStore == null ? getValue() : valueStore.replaceReferences(getValue());
        return Arrays.asList(MiscUtils.splitAndTrim(users)).contains(user.getName());
    }
}
