// Stand-in for Confluence's Velocity helper service: renders views from the class path with the real Velocity.
package hoststub.render;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

public class HostVelocityHelperService implements VelocityHelperService {
    @Override
    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templateName, context);
    }

    @Override
    public String getRenderedTemplateWithoutSwallowingErrors(String templateName, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templateName, context);
    }
}
