// Stand-in for atlassian-renderer's render context: parameters handed between the renderer and macros.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<Object, Object> params = new HashMap<>();

    public Object getParam(Object key) {
        return params.get(key);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    /** the render modes in force, innermost last; empty means render everything */
    private final java.util.Deque<com.atlassian.renderer.v2.RenderMode> renderModes = new java.util.ArrayDeque<>();

    /** renders with the given mode until it is popped */
    public void pushRenderMode(com.atlassian.renderer.v2.RenderMode renderMode) {
        renderModes.addLast(renderMode);
    }

    /** ends the innermost render mode pushed */
    public void popRenderMode() {
        renderModes.pollLast();
    }

    /** markup already rendered by a renderer component, kept out of the renderer's escaping under a token */
    private final java.util.List<String> renderedContent = new java.util.ArrayList<>();

    /** keeps the rendered markup and answers the token that stands for it in the text until the render ends */
    public String addRenderedContent(Object content) {
        renderedContent.add(String.valueOf(content));
        return "\u0001rendered" + (renderedContent.size() - 1) + "\u0001";
    }

    /** the text with each token of addRenderedContent replaced by its markup */
    public String replaceRenderedContentTokens(String text) {
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("\u0001rendered(\\d+)\u0001").matcher(text);
        StringBuilder result = new StringBuilder();
        while (token.find()) {
            token.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(renderedContent.get(Integer.parseInt(token.group(1)))));
        }
        token.appendTail(result);
        return result.toString();
    }

    private String baseUrl;
    private String siteRoot;
    private String outputType = "display";

    /** what the render is for: "display" (the page view, the default), "preview", "email", "pdf", "word", ... */
    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /** the base URL links in the rendered output are made against */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setSiteRoot(String siteRoot) {
        this.siteRoot = siteRoot;
    }

    /** the innermost render mode, RenderMode.ALL when none was pushed */
    public com.atlassian.renderer.v2.RenderMode getRenderMode() {
        com.atlassian.renderer.v2.RenderMode mode = renderModes.peekLast();
        return mode == null ? com.atlassian.renderer.v2.RenderMode.ALL : mode;
    }
}
