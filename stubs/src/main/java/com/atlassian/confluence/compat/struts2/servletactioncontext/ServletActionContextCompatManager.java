// Stand-in for Confluence's compatibility helper over the action context of WebWork (Confluence 7) and Struts
// (Confluence 8 and later): the request of the running action.
package com.atlassian.confluence.compat.struts2.servletactioncontext;

import org.apache.struts2.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

public class ServletActionContextCompatManager {
    public HttpServletRequest getRequest() {
        return ServletActionContext.getRequest();
    }
}
