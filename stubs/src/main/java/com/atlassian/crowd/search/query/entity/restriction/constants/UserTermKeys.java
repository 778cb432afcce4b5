// Stand-in for Crowd's user properties a user query can restrict: the user name and the display name.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new PropertyImpl<>("name", String.class);
    public static final Property<String> DISPLAY_NAME = new PropertyImpl<>("displayName", String.class);

    private UserTermKeys() {
    }
}
