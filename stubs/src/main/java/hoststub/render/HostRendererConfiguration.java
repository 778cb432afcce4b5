// Stand-in for atlassian-renderer's configuration: the context path of the host's base URL ("" at the root), UTF-8.
package hoststub.render;

import com.atlassian.renderer.RendererConfiguration;

import hoststub.Host;

public class HostRendererConfiguration implements RendererConfiguration {
    private final Host host;

    public HostRendererConfiguration(Host host) {
        this.host = host;
    }

    @Override
    public String getWebAppContextPath() {
        String baseUrl = host.getBaseUrl();
        String path = baseUrl == null ? null : java.net.URI.create(baseUrl).getPath();
        return path == null ? "" : path.replaceAll("/+$", "");
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }
}
