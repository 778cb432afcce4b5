// The host's sign-in: HTTP basic with an existing user's name as the password. The request runs as that user
// (AuthenticatedUserThreadLocal); without credentials it runs anonymously; wrong credentials get 401.
package hoststub.http;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthFilter implements Filter {
    private final UserAccessor userAccessor;

    public BasicAuthFilter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        if (authorization == null) {
            chain.doFilter(request, response);
            return;
        }
        String name = signedInName(authorization);
        if (name == null) {
            refuse((HttpServletResponse) response);
            return;
        }
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(name));
        try {
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    /** the user name when the Basic credentials are right, else null */
    private String signedInName(String authorization) {
        if (!authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = credentials.substring(0, colon);
        return userAccessor.authenticate(name, credentials.substring(colon + 1)) ? name : null;
    }

    static void refuse(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "sign in with an existing user's name as the password");
    }

    @Override
    public void destroy() {
    }
}
