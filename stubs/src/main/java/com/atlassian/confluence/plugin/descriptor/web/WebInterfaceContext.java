// Stand-in for Confluence's view of the screen a web-item condition is asked about: its page, space and request
// parameters.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public interface WebInterfaceContext {
    AbstractPage getPage();

    Space getSpace();

    boolean hasParameter(String name);

    /** the parameter's value, or null */
    Object getParameter(String name);
}
