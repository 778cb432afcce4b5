// Stand-in for Confluence's XSRF token generator: the token a form or link of the current request's session carries.
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);
}
