// The request as Confluence hands it to a plugin's action: wrapped for the plugin (PluginHttpRequestWrapper); a
// multipart form (one with files) read through Struts' multipart request, whose parameters are the form's fields and
// whose files are the uploads, kept in the save directory.
package hoststub.http;

import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.opensymphony.xwork2.LocaleProvider;

import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import java.util.Locale;

final class ActionRequests {
    private static final String MAX_SIZE = String.valueOf(10 * 1024 * 1024);

    private ActionRequests() {
    }

    static HttpServletRequest wrap(HttpServletRequest request, String saveDir) {
        HttpServletRequest inner = request;
        String contentType = request.getContentType();
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            JakartaMultiPartRequest multipart = new JakartaMultiPartRequest();
            multipart.setMaxSize(MAX_SIZE);
            multipart.setMaxFileSize(MAX_SIZE);
            multipart.setMaxFiles("256");
            multipart.setMaxStringLength(MAX_SIZE);
            multipart.setBufferSize("10240");
            multipart.setDefaultEncoding("UTF-8");
            inner = new MultiPartRequestWrapper(multipart, request, saveDir, new LocaleProvider() {
                @Override
                public Locale getLocale() {
                    return Locale.getDefault();
                }

                @Override
                public boolean isValidLocaleString(String localeStr) {
                    return localeStr != null && !localeStr.isBlank();
                }

                @Override
                public boolean isValidLocale(Locale locale) {
                    return locale != null;
                }
            }, true);
        }
        return new PluginHttpRequestWrapper(inner);
    }
}
