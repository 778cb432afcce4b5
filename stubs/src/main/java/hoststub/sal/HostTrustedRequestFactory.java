// Stand-in for SAL's trusted requests: the host trusts only itself. A request goes where the host's outbound
// requests go (HostRequestFactory: this machine); signed with a trusted token it carries the calling thread's user
// as the host's own sign-in (HTTP basic, the user's name as the password).
package hoststub.sal;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HostTrustedRequestFactory implements TrustedRequestFactory<HostTrustedRequestFactory.HostTrustedRequest> {
    private final HostRequestFactory requestFactory = new HostRequestFactory();

    @Override
    public HostTrustedRequest createRequest(Request.MethodType methodType, String url) {
        return new HostTrustedRequest(requestFactory.createRequest(methodType, url));
    }

    @Override
    public HostTrustedRequest createTrustedRequest(Request.MethodType methodType, String url) {
        return createRequest(methodType, url);
    }

    public static class HostTrustedRequest implements TrustedRequest {
        private final HostRequestFactory.HostRequest request;

        HostTrustedRequest(HostRequestFactory.HostRequest request) {
            this.request = request;
        }

        @Override
        public TrustedRequest addTrustedTokenAuthentication(String hostname) {
            // Real trusted-apps authentication adds a signed token for the named host. This stub
            // ignores hostname and sends HTTP basic credentials with the user's name as both name
            // and password, and it adds nothing when no user is on the thread.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (user != null) {
                request.addHeader("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((user.getName() + ":" + user.getName()).getBytes(StandardCharsets.UTF_8)));
            }
            return this;
        }

        @Override
        public <RET> RET executeAndReturn(ReturningResponseHandler<? super Response, RET> responseHandler) throws ResponseException {
            return request.executeAndReturn(responseHandler::handle);
        }

        @Override
        public String execute() throws ResponseException {
            return request.execute();
        }

        @Override
        public TrustedRequest addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }
    }
}
