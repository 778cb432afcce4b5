// Stand-in for Confluence's XSRF token generator: the host serves without HTTP sessions, so each signed-in user (and
// the anonymous one) gets one random token, kept in memory while the host runs.
package hoststub.http;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.xwork.XsrfTokenGenerator;

import javax.servlet.http.HttpServletRequest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HostXsrfTokenGenerator implements XsrfTokenGenerator {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public String generateToken(HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return tokens.computeIfAbsent(user == null ? "" : user.getName(), name -> UUID.randomUUID().toString().replace("-", ""));
    }
}
