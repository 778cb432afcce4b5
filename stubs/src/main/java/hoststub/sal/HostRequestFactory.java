// Stand-in for SAL's outbound HTTP requests: the host has no network. A request to this machine (localhost,
// 127.0.0.1) is sent as it is; a request to any other server goes to this machine instead when the setting
// hoststub.outbound.url (system property, e.g. http://localhost:8090) names a base URL: its scheme, host and port
// replace the server's, path and query stay. Without that setting such a request fails.
package hoststub.sal;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostRequestFactory implements RequestFactory<HostRequestFactory.HostRequest> {
    public static final String OUTBOUND_URL_SETTING = "hoststub.outbound.url";

    @Override
    public HostRequest createRequest(Request.MethodType methodType, String url) {
        return new HostRequest(methodType, url);
    }

    /**
     * The URL a request is really sent to, or an exception when it would leave this machine.
     */
    static String target(String url) throws ResponseException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new ResponseException("bad URL " + url, e);
        }
        String host = uri.getHost();
        if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
            return url;
        }
        String base = System.getProperty(OUTBOUND_URL_SETTING);
        if (base == null || base.isBlank()) {
            throw new ResponseException("no network: " + url + " (set " + OUTBOUND_URL_SETTING + " to send it to this machine)");
        }
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        // Trailing slashes of the setting are dropped, then the request's raw path and query are
        // appended, and user info and fragment are lost. For example, a setting ending in 8090/
        // and a request for /rest/api?q=1 on another server give the setting up to 8090, followed
        // by /rest/api?q=1.
        return base.replaceAll("/+$", "") + rest;
    }

    public static class HostRequest implements Request<HostRequest, HostResponse> {
        private final MethodType methodType;
        private final String url;
        private final Map<String, String> requestHeaders = new LinkedHashMap<>();

        HostRequest(MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public <RET> RET executeAndReturn(ReturningResponseHandler<? super HostResponse, RET> responseHandler) throws ResponseException {
            String target = target(url);
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(target).toURL().openConnection();
                connection.setRequestMethod(methodType.name());
                requestHeaders.forEach(connection::setRequestProperty);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                int status = connection.getResponseCode();
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = new byte[0];
                if (in != null) {
                    try (InputStream stream = in) {
                        body = stream.readAllBytes();
                    }
                }
                String text = new String(body, charset(connection.getContentType()));
                return responseHandler.handle(new HostResponse(status, connection.getResponseMessage(), headers, text));
            } catch (IOException e) {
                throw new ResponseException("request to " + target + " failed: " + e.getMessage(), e);
            }
        }

        @Override
        public String execute() throws ResponseException {
            HostResponse response = executeAndReturn(received -> received);
            if (response.getStatusCode() >= 400) {
                throw new ResponseException(url + " answered " + response.getStatusCode() + " " + response.getStatusText());
            }
            return response.getResponseBodyAsString();
        }

        @Override
        public HostRequest addHeader(String name, String value) {
            requestHeaders.put(name, value);
            return this;
        }

        private static Charset charset(String contentType) {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    String p = part.trim();
                    if (p.toLowerCase().startsWith("charset=")) {
                        try {
                            return Charset.forName(p.substring(8).replace("\"", ""));
                        } catch (RuntimeException ignored) {
                            // unknown charset: UTF-8 below
                        }
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }
    }

    public static class HostResponse implements Response {
        private final int statusCode;
        private final String statusText;
        private final Map<String, String> headers;
        private final String body;

        HostResponse(int statusCode, String statusText, Map<String, String> headers, String body) {
            this.statusCode = statusCode;
            this.statusText = statusText;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getResponseBodyAsString() {
            return body;
        }

        @Override
        public String getStatusText() {
            return statusText;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
