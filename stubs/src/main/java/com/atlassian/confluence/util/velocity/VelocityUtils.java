// Stand-in for Confluence's static Velocity helper: renders a template from the class path with the real Velocity.
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.util.Map;

public class VelocityUtils {
    private static VelocityEngine engine;

    /**
     * A bare classpath engine with logging off, unlike Confluence's, which renders with the host's
     * own configured loaders and macros.
     */
    private static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            VelocityEngine velocity = new VelocityEngine();
            velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            velocity.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
            velocity.init();
            engine = velocity;
        }
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, ?> context) {
        VelocityContext velocityContext = new VelocityContext();
        context.forEach(velocityContext::put);
        StringWriter writer = new StringWriter();
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        getEngine().mergeTemplate(name, "UTF-8", velocityContext, writer);
        return writer.toString();
    }
}
