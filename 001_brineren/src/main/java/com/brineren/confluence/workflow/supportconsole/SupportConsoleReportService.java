/*
 * Gathers support data for the support console. Populators turn a target into a piece of support
 * data, which a presenter renders as text. The debug populator alone serves the on-screen debug
 * data. The support package runs every page populator, then the space configuration with the
 * space's workflows appended, then the global configuration, writing each to its own file in a
 * temporary folder. The folder is zipped and copied into a download resource of the current user.
 * The temporary folder and zip are removed whether or not the package succeeds.
 */
package com.brineren.confluence.workflow.supportconsole;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.BasePathUtil;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The support console's data: a page's debug data to show, and the support package of a page, a zip with one file
 * per piece of support data of the page, its space (the space's workflows go with its configuration) and the site.
 */
@Component
public class SupportConsoleReportService {

    private static final Logger log = LoggerFactory.getLogger(SupportConsoleReportService.class);
    /**
     * Relative folder under the base path where temporary package folders and zips are created.
     * createSupportPackage makes it when it is missing.
     */
    private static final String SUPPORT_FOLDER = "comala/support";

    /**
     * Kept apart for getPageDebugData and also placed first in pagePopulators, so the package
     * holds the same debug data.
     */
    private final SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> debugDataPopulator;
    private final List<SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage>> pagePopulators;
    private final SupportConsoleReportDataPopulator<? extends SupportData, Space> spaceConfigDataPopulator;
    private final SupportConsoleReportDataPopulator<? extends SupportData, Space> workflowsDataPopulator;
    private final SupportConsoleReportDataPopulator<? extends SupportData, Space> globalConfigDataPopulator;
    private final SupportPresenter supportPresenter;
    private final WritableDownloadResourceManager downloadResourceManager;

    public SupportConsoleReportService(
            @Qualifier("debugDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> debugDataPopulator,
            @Qualifier("pageStatusDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> pageStatusDataPopulator,
            @Qualifier("pageStorageFormatDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> pageStorageFormatDataPopulator,
            @Qualifier("jsonContenPropertiesDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> jsonContentPropertiesDataPopulator,
            @Qualifier("pageActivityDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> pageActivityDataPopulator,
            @Qualifier("documentActivityDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> documentActivityDataPopulator,
            @Qualifier("spaceConfigDataMapper") SupportConsoleReportDataPopulator<? extends SupportData, Space> spaceConfigDataPopulator,
            @Qualifier("workflowsDataPopulator") SupportConsoleReportDataPopulator<? extends SupportData, Space> workflowsDataPopulator,
            @Qualifier("globalConfigDataMapper") SupportConsoleReportDataPopulator<? extends SupportData, Space> globalConfigDataPopulator,
            SupportPresenter supportPresenter,
            @ComponentImport WritableDownloadResourceManager downloadResourceManager) {
        this.debugDataPopulator = debugDataPopulator;
        // The order of this list is the order in which files are written. List.of rejects null
        // elements, so every page populator must be injected.
        this.pagePopulators = List.of(debugDataPopulator, pageStatusDataPopulator, pageStorageFormatDataPopulator,
                jsonContentPropertiesDataPopulator, pageActivityDataPopulator, documentActivityDataPopulator);
        this.spaceConfigDataPopulator = spaceConfigDataPopulator;
        this.workflowsDataPopulator = workflowsDataPopulator;
        this.globalConfigDataPopulator = globalConfigDataPopulator;
        this.supportPresenter = supportPresenter;
        this.downloadResourceManager = downloadResourceManager;
    }

    /**
     * The page's debug data as text.
     */
    public String getPageDebugData(AbstractPage page) {
        return toText(debugDataPopulator.populateForTarget(page));
    }

    /**
     * Writes the support package of the page and returns the path it is downloaded from.
     */
    public String createSupportPackage(AbstractPage page) throws IOException {
        // The base folder is created first because the temporary directory and file calls below
        // need an existing parent.
        Path base = Paths.get(BasePathUtil.getBasePath(), SUPPORT_FOLDER);
        Files.createDirectories(base);
        // Temporary names start with the page id and get a generated suffix, so packages made at
        // once for the same page do not share files. For page 42, the folder name starts with
        // page-42- followed by that suffix.
        Path folder = Files.createTempDirectory(base, "page-" + page.getId() + "-");
        Path zip = Files.createTempFile(base, "page-" + page.getId() + "-", ".zip");
        try {
            for (SupportConsoleReportDataPopulator<? extends SupportData, AbstractPage> populator : pagePopulators) {
                SupportData data = populator.populateForTarget(page);
                // Each piece names its own file. Files.write replaces an existing file, so if two
                // populators give the same file name, only the later text is kept.
                write(folder.resolve(data.getFilename()), toText(data));
            }
            SupportData spaceConfiguration = spaceConfigDataPopulator.populateForTarget(page.getSpace());
            // The space's workflows have no file of their own: their text is appended to the space
            // configuration file under the space workflows label.
            write(folder.resolve(spaceConfiguration.getFilename()), toText(spaceConfiguration)
                    + supportPresenter.toText("space workflows", workflowsDataPopulator.populateForTarget(page.getSpace())));
            // The global configuration populator also takes the page's space as its target.
            SupportData globalConfiguration = globalConfigDataPopulator.populateForTarget(page.getSpace());
            write(folder.resolve(globalConfiguration.getFilename()), toText(globalConfiguration));

            CompressionUtils.compressToZip(folder, zip);
            // With no logged-in user, the resource writer gets a null user name.
            String user = AuthenticatedUserThreadLocal.get() == null ? null : AuthenticatedUserThreadLocal.get().getName();
            DownloadResourceWriter writer = downloadResourceManager.getResourceWriter(user, "support-" + page.getId() + "-", ".zip");
            try (OutputStream out = writer.getStreamForWriting()) {
                // The zip is copied into the download resource's stream, which the try closes
                // before the path is returned.
                Files.copy(zip, out);
            }
            log.info("support package of page {} written to {}", page.getId(), writer.getResourcePath());
            return writer.getResourcePath();
        } finally {
            // Cleanup runs on success and failure alike, so the download resource holds the only
            // copy that remains.
            FileUtils.deleteQuietly(folder.toFile());
            Files.deleteIfExists(zip);
        }
    }

    /**
     * Renders the data with its log class name as the presenter's label.
     */
    private String toText(SupportData data) {
        return supportPresenter.toText(data.getLogClassName(), data);
    }

    /**
     * Writes the text as UTF-8, creating the file or truncating an existing one.
     */
    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
