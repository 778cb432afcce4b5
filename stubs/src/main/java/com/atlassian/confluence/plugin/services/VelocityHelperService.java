// Stand-in for Confluence's Velocity helper service: renders a view (a Velocity template on the class path).
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {
    String getRenderedTemplate(String templateName, Map<String, Object> context);

    /** renders the view, a failure (such as a missing template) thrown to the caller */
    String getRenderedTemplateWithoutSwallowingErrors(String templateName, Map<String, Object> context) throws Exception;
}
