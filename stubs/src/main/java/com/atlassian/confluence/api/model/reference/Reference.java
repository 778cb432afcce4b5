// Stand-in for Confluence's REST API reference to a model object, which may be absent.
package com.atlassian.confluence.api.model.reference;

public class Reference<T> {
    private final T value;

    private Reference(T value) {
        this.value = value;
    }

    public static <T> Reference<T> to(T value) {
        return new Reference<>(value);
    }

    public boolean exists() {
        return value != null;
    }

    /** the object; throws when the reference is empty */
    public T get() {
        if (value == null) {
            throw new IllegalStateException("the reference is empty");
        }
        return value;
    }
}
