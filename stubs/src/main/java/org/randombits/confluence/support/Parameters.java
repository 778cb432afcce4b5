// Stand-in for the randombits support library's macro parameters: values by name.
package org.randombits.confluence.support;

import java.util.Map;

public class Parameters {
    private final Map<String, String> values;

    public Parameters(Map<String, String> values) {
        this.values = values;
    }

    /** the value of the parameter, or the default when it has none */
    public String getString(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }
}
