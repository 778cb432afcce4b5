// Stand-in for SAL's user key: the stable, opaque key of a user.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && value.equals(((UserKey) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
