// Stand-in for Confluence's converted simple-display path: the action path, its parameters and how it is reached.
package com.atlassian.confluence.servlet.simpledisplay;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ConvertedPath {
    private final String path;
    private final PathConversionAction action;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ConvertedPath(String path, PathConversionAction action) {
        this.path = path;
        this.action = action;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public PathConversionAction getAction() {
        return action;
    }

    /** the path with its parameters as a URL-encoded query */
    public String getUrl() {
        if (parameters.isEmpty()) {
            return path;
        }
        return path + (path.contains("?") ? "&" : "?") + parameters.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
