// Stand-in for SAL's application properties: the base URL the host is served at.
package hoststub.sal;

import com.atlassian.sal.api.ApplicationProperties;

import hoststub.Host;

public class HostApplicationProperties implements ApplicationProperties {
    private final Host host;

    public HostApplicationProperties(Host host) {
        this.host = host;
    }

    @Override
    public String getBaseUrl() {
        return host.getBaseUrl();
    }
}
