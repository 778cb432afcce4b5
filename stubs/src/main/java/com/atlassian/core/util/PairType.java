// Stand-in for atlassian-core's PairType: a key and a value.
package com.atlassian.core.util;

import java.io.Serializable;
import java.util.Objects;

public class PairType implements Serializable {
    private Serializable key;
    private Serializable value;

    public PairType(Serializable key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    public Serializable getKey() {
        return key;
    }

    public Serializable getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PairType && Objects.equals(key, ((PairType) o).key) && Objects.equals(value, ((PairType) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
