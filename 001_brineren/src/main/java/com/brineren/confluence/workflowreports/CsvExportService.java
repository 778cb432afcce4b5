/*
 * Writes a CSV string to a download resource owned by the current user and returns the resource
 * path with the web app context removed. The file name is built from the page id and the current
 * time, and the resource manager is fetched from the component locator on each call. The writer is
 * closed whether or not the write succeeds.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class CsvExportService {
    private final BootstrapManager bootstrapManager;

    public CsvExportService(@ComponentImport BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public String export(String csv, AbstractPage page) throws IOException {

        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

        // The name has the form page<id>_<dd-MM-yyyy_HH-mm-ss>-, and ".csv" is passed to the
        // resource manager as a separate suffix.
        String fileName = "page" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "-";

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With no logged-in user, an empty user name is used.
        String userName = user == null ? "" : user.getName();

        WritableDownloadResourceManager resourceManager = ComponentLocator.getComponent(WritableDownloadResourceManager.class);
        DownloadResourceWriter resourceWriter = resourceManager.getResourceWriter(userName, fileName, ".csv");
        // Encoded as UTF-8 regardless of the platform default.
        Writer writer = new OutputStreamWriter(resourceWriter.getStreamForWriting(), "UTF-8");
        try {
            writer.write(csv);
            writer.flush();
        } finally {
            writer.close();
        }

        String path = resourceWriter.getResourcePath();
        String webContextPath = bootstrapManager.getWebAppContextPath();

        // The context prefix is stripped so the result can be joined to the context again; for
        // example context /c and path /c/x give /x. An empty context or a path outside it is
        // returned unchanged.
        if (!webContextPath.isEmpty() && path.startsWith(webContextPath)) {
            path = path.substring(webContextPath.length());
        }

        return path;
    }

}
