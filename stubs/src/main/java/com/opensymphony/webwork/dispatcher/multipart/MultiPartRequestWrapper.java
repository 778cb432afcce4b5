// Stand-in for WebWork's multipart request (Confluence 7): the request with the files uploaded under each field
// name. The host (a later Confluence) hands actions Struts' multipart request instead.
package com.opensymphony.webwork.dispatcher.multipart;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.io.File;
import java.util.Map;

public class MultiPartRequestWrapper extends HttpServletRequestWrapper {
    private final Map<String, File[]> files;

    public MultiPartRequestWrapper(HttpServletRequest request, Map<String, File[]> files) {
        super(request);
        this.files = files;
    }

    /** the files uploaded under the field name, or null */
    public File[] getFiles(String fieldName) {
        return files.get(fieldName);
    }
}
