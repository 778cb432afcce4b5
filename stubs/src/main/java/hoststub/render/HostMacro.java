// A macro as the host's wiki renderer calls it: parameters, the raw body (null without one) and the render context.
package hoststub.render;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

@FunctionalInterface
public interface HostMacro {
    String execute(Map<String, String> parameters, String body, RenderContext context) throws Exception;
}
