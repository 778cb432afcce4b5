/*
 * Turns a page into a stored PDF attachment. Both public methods reject a null page, get an export
 * result from the PdfExporterService (with or without the action model) and hand it to
 * savePdfAsAttachment. That helper stores the bytes under the file name the exporter chose, either
 * as a new attachment or as a new version of an existing one. Only after saving does it check
 * whether the export succeeded. Failures surface as WorkflowException with a translated message
 * built from the keys declared here.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service.PdfExporterService;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Default implementation of manager for attach a pdf generated with
 * the k15t api to a confluence page, and also send a confluence model
 * object to the api to return with this mode a pdf generate it.
 *
 */
@Component
public class DefaultPdfManager implements PdfManager
{
    /**
     * Message keys resolved through ComalaI18nBean; the attached-error key is filled with the site
     * base URL and the attachment's download path, and the handler reuses the not-found key.
     */
    public static final String K15T_RETURN_NULL_MESSAGE_KEY = "com.brineren.macro.k15t.error.pdf-export-api-return-null";
    public static final String K15T_ERROR_FILE_ATTACHED_MESSAGE_KEY = "com.brineren.macro.k15t.error.pdf-export-api-attached-error";
    public static final String K15T_PDF_EXPORT_PAGE_NOT_FOUND_MSG_KEY = "com.brineren.macro.k15t.error.pdf-export-page-not-found";
    
    private final PdfExporterService pdfExporterService;
    private final AttachmentManager attachmentManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ComalaI18nBean comalaI18nBean;

    public DefaultPdfManager( PdfExporterService pdfExporterService, @ComponentImport AttachmentManager attachmentManager,
                              @ComponentImport @Qualifier( "globalSettingsManager" ) GlobalSettingsManager globalSettingsManager, ComalaI18nBean comalaI18nBean )
    {
        this.pdfExporterService = pdfExporterService;
        this.attachmentManager = attachmentManager;
        this.globalSettingsManager = globalSettingsManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public Attachment attachCurrentVersionPDF(AbstractPage abstractPage )
            throws IOException, WorkflowException
    {
        // Checked before calling the exporter so a null page never reaches the export service.
        if(abstractPage == null)
        {
            throw new WorkflowException( comalaI18nBean.getText( K15T_PDF_EXPORT_PAGE_NOT_FOUND_MSG_KEY ) );
        }

        return savePdfAsAttachment( abstractPage, pdfExporterService.generatePdfOfAbstractPage( abstractPage ) );
    }
    
	@Override
	public Attachment attachCurrentVersionPDF( AbstractPage abstractPage,
			PdfExportActionModel model) throws IOException, WorkflowException {

        if(abstractPage == null)
        {
            throw new WorkflowException( comalaI18nBean.getText( K15T_PDF_EXPORT_PAGE_NOT_FOUND_MSG_KEY ) );
        }

        return savePdfAsAttachment( abstractPage, pdfExporterService.generatePdfOfAbstractPage( abstractPage, model) );
	}
    

    private Attachment savePdfAsAttachment( AbstractPage abstractPage,
                                            final PdfExportResultModel pdfContent )
            throws IOException, WorkflowException
    {
         // A null result means the exporter produced nothing; PdfExportMapper returns null only
         // when the api result itself is null.
         if( pdfContent == null )
        {
            throw new WorkflowException(comalaI18nBean.getText( K15T_RETURN_NULL_MESSAGE_KEY ) );
        }

        Attachment attachment;
        Attachment previousVersion;
        // Looking the attachment up by file name means repeated exports with the same name add
        // versions to one attachment instead of creating separate ones.
        attachment = attachmentManager.getAttachment(abstractPage, pdfContent.getFilename() );

        if(attachment == null)
        {
            attachment = new Attachment();
            previousVersion = null;
        }
        else
        {
            // The copy is passed to saveAttachment as the previous version so the old file stays
            // in the attachment history; a new attachment gets a null previous version.
            previousVersion = attachment.copy();
        }
        
        attachment.setFileName(pdfContent.getFilename() );
        attachment.setContainer( abstractPage );
        // Requires the result to carry a file size, which the mapper sets only when the content
        // stream is not null; the long-typed value is narrowed to int.
        attachment.setFileSize(pdfContent.getFileSize().intValue());
        attachment.setMediaType( "application/pdf" );

        attachmentManager.saveAttachment(attachment, previousVersion, pdfContent.getContent() );


        // Checked after the save, so an unsuccessful export still leaves the file attached; the
        // thrown message then gets the base URL and the download path, in that order, so the saved
        // file can be located.
        if( pdfContent.isSuccessful() )
        {
            return attachment;
        }

        throw new WorkflowException(comalaI18nBean.getText(K15T_ERROR_FILE_ATTACHED_MESSAGE_KEY,
                                    new String[]{ globalSettingsManager.getGlobalSettings().getBaseUrl(), attachment.getDownloadPath() } ) );
    }  
    
}
