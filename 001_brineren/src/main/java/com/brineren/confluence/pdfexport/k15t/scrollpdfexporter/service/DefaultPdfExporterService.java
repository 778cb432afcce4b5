/*
 * Generates a PDF of a Confluence page through the Scroll PDF exporter and returns the result
 * mapped to the plugin's own model. It returns null when the page is null or when no usable user
 * can view it. Each public entry point fixes the export scope to "current" and checks VIEW
 * permission for the thread's authenticated user. If that check fails, the export runs as the
 * page's last modifier, provided that user can view the page. The thread-local user is swapped
 * only for the export call and restored in a finally block, so later code on the same request
 * thread sees the original user again.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceHolder;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper.PdfExportMapper;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;
import com.k15t.scroll.exporter.api.pdf.PdfExportRequest;
import com.k15t.scroll.exporter.api.pdf.PdfExportResult;
import com.k15t.scroll.exporter.api.pdf.PdfExportService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultPdfExporterService implements PdfExporterService {

    private static final Logger log = LoggerFactory.getLogger(DefaultPdfExporterService.class);

    private final PdfExportServiceAccessor pdfExportServiceAccessor;
    private final PermissionManager permissionManager;

    public DefaultPdfExporterService(PdfExportServiceAccessor pdfExportServiceAccessor,
                                     @ComponentImport PermissionManager permissionManager) {
        this.pdfExportServiceAccessor = pdfExportServiceAccessor;
        this.permissionManager = permissionManager;
    }

    @Override
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage)
            throws IOException {
        return generatePdfOfAbstractPage(abstractPage, "current");
    }

    /**
     * Returns null without throwing when the page is null, or when neither the current user nor
     * the last modifier has VIEW permission on it, so callers must handle a null result.
     */
    private PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, String exportScope)
            throws IOException {
        if (abstractPage == null) {
            log.error("Null abstract page found on pdf generation request");
            return null;
        }

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!this.permissionManager.hasPermission(currentUser, Permission.VIEW, abstractPage)) {
            if (this.permissionManager.hasPermission(abstractPage.getLastModifier(), Permission.VIEW, abstractPage)) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Current user '" + currentUser
                                + "' has no edit permissions over '" + abstractPage
                                + "'. The last modifier of the page ('" + abstractPage.getLastModifier()
                                + "') will be temporarily authenticated to create a pfd with Scroll PDF Exporter");
                    }
                    // Example: user A lacks VIEW and last modifier B has it, so the thread user
                    // becomes B and the export runs as B. The finally block sets the user back to
                    // A even if the export throws IOException.
                    AuthenticatedUserThreadLocal.set(abstractPage.getLastModifier());

                    // execute with the last modifier user
                    return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, exportScope);
                }
                finally {
                    // restore current user
                    AuthenticatedUserThreadLocal.set(currentUser);
                }
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("PDF cannot be created in " + abstractPage
                            + " with Scroll PDF Exporter because its last modifier ('"
                            + abstractPage.getLastModifier() + "') has no edit permissions over it.");
                }
                return null;
            }
        }

        // Reached only when the current user can view the page, so no user switch is needed.
        return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, exportScope);
    }

    @Override
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model)
            throws IOException {
        return generatePdfOfAbstractPage(abstractPage, model, "current");
    }

    /**
     * Follows the same permission and user-switch flow as the scope-only variant, but also passes
     * on the template id from the model. The model must be non-null once the permission checks
     * pass, because its template id is read while the request is built.
     */
    public PdfExportResultModel generatePdfOfAbstractPage(AbstractPage abstractPage, PdfExportActionModel model, String exportScope) throws IOException {

        if (abstractPage == null) {
            log.error("Null abstract page found on pdf generation request");
            return null;
        }

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!this.permissionManager.hasPermission(currentUser, Permission.VIEW, abstractPage)) {
            if (this.permissionManager.hasPermission(abstractPage.getLastModifier(), Permission.VIEW, abstractPage)) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Current user '" + currentUser
                                + "' has no edit permissions over '" + abstractPage
                                + "'. The last modifier of the page ('" + abstractPage.getLastModifier()
                                + "') will be temporarily authenticated to create a pfd with Scroll PDF Exporter");
                    }
                    AuthenticatedUserThreadLocal.set(abstractPage.getLastModifier());

                    // execute with the last modifier user
                    return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, model, exportScope);
                }
                finally {
                    // restore current user
                    AuthenticatedUserThreadLocal.set(currentUser);
                }
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("PDF cannot be created in " + abstractPage
                            + " with Scroll PDF Exporter because its last modifier ('"
                            + abstractPage.getLastModifier() + "') has no edit permissions over it.");
                }
                return null;
            }
        }

        return generatePdfOfAbstractPageWithoutCheckingPermissions(abstractPage, model, exportScope);
    }

    /**
     * Builds a request from the page id with only the export scope set and no template id. No
     * permission check happens here, so this must only be reached after the caller's check or user
     * switch.
     */
    private PdfExportResultModel generatePdfOfAbstractPageWithoutCheckingPermissions(AbstractPage abstractPage, String exportScope)
            throws IOException {
        // The holder's service is cast to PdfExportService on every call, and the holder is
        // fetched anew from the accessor each time.
        PdfExportService pdfExportService = (PdfExportService) getPdfExportService().getPdfExportService();

        PdfExportRequest exportRequest = pdfExportService.createExportRequest(abstractPage.getId()).withExportScope(exportScope);

        PdfExportResult exportResult = pdfExportService.export(exportRequest);

        return PdfExportMapper.exportRecordToModel(exportResult);
    }

    private PdfExportResultModel generatePdfOfAbstractPageWithoutCheckingPermissions(AbstractPage abstractPage, PdfExportActionModel model, String exportScope)
            throws IOException {
        PdfExportService pdfExportService = (PdfExportService) getPdfExportService().getPdfExportService();

        // The request is built by chaining: the page id first, then the scope, then the template
        // id taken from the model.
        PdfExportRequest exportRequest = pdfExportService.createExportRequest(abstractPage.getId())
                .withExportScope(exportScope)
                .withTemplateId(model.getTemplateId());

        PdfExportResult exportResult = pdfExportService.export(exportRequest);

        return PdfExportMapper.exportRecordToModel(exportResult);
    }

    private PdfExportServiceHolder getPdfExportService() {
        return this.pdfExportServiceAccessor.getPdfExportServiceHolder();
    }

}
