// Stand-in for the host's web-resource manager: the resources required while serving a request are kept with the
// request (attribute REQUIRED), in the order required; outside a request nothing is kept.
package hoststub.render;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.webresource.api.WebResourceManager;

import javax.servlet.http.HttpServletRequest;
import java.util.LinkedHashSet;
import java.util.Set;

public class HostWebResourceManager implements WebResourceManager {
    public static final String REQUIRED = "hoststub.requiredWebResources";

    @Override
    @SuppressWarnings("unchecked")
    public void requireResource(String moduleCompleteKey) {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if (request == null) {
            return;
        }
        Set<String> required = (Set<String>) request.getAttribute(REQUIRED);
        if (required == null) {
            required = new LinkedHashSet<>();
            request.setAttribute(REQUIRED, required);
        }
        required.add(moduleCompleteKey);
    }
}
