// Stand-in for Confluence's page view action (/pages/viewpage.action): the page or blog post the host resolved for
// the request, shown by the host's page view (the view /pages/viewpage.vm); its web-interface context is the page
// with the request's parameters.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import javax.servlet.http.HttpServletRequest;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewPageAction extends AbstractPageAction implements PageAware {
    public WebInterfaceContext getWebInterfaceContext() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        HttpServletRequest request = getCurrentRequest();
        if (request != null) {
            parameters.putAll(request.getParameterMap());
        }
        return new DefaultWebInterfaceContext(getPage(), getSpace(), parameters);
    }
}
