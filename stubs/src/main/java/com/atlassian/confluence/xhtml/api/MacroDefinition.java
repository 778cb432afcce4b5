// Stand-in for Confluence's storage-format macro definition: a macro's name and its parameters.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private String name;
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public MacroDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The parameters as text, in their order.
     */
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<>();
        parameters.forEach((key, value) -> result.put(key, value == null ? null : value.toString()));
        return result;
    }

    /**
     * A copy of the parameters with their values as given.
     */
    public Map<String, Object> getTypedParameters() {
        return new LinkedHashMap<>(parameters);
    }

    public void setTypedParameters(Map<String, Object> typedParameters) {
        parameters.clear();
        if (typedParameters != null) {
            parameters.putAll(typedParameters);
        }
    }

    @Override
    public String toString() {
        return "MacroDefinition{" + name + " " + parameters + "}";
    }
}
