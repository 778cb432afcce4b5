/*
 * Runs a queued PDF export for one page. handle looks the page up by the model's content id and
 * reads the page's latest workflow state. It then asks the PdfManager to render and attach a PDF,
 * and publishes a success or error event. The model's template id decides between the plain export
 * and the template-aware export. A missing page ends the job early with an error event that
 * carries only a translated message, and exceptions from the export are logged and reported as
 * events instead of being rethrown.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.handler;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager.DefaultPdfManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.manager.PdfManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.tasks.handler.AbstractQueuedJobHandler;
import com.brineren.workflow.model.State;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Queued job handler that exports a confluence page as pdf,
 * attaches it to the page and publishes a success or error event.
 */
@Component
public class PdfExportActionHandlerImpl extends AbstractQueuedJobHandler<PdfExportActionModel>
{
    private static final Logger log = LoggerFactory.getLogger( PdfExportActionHandlerImpl.class );

    private final PdfManager pdfManager;
    private final PageManager pageManager;
    private final EventPublisher eventPublisher;
    private final StateAccessor stateAccessor;
    private final ComalaI18nBean comalaI18nBean;

    
    public PdfExportActionHandlerImpl( PdfManager pdfManager, @ComponentImport PageManager pageManager, 
    		@ComponentImport UserAccessor userAccessor, @ComponentImport EventPublisher eventPublisher, 
    		StateAccessor stateAccessor, ComalaI18nBean comalaI18nBean )
    {
        this.pdfManager = pdfManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.stateAccessor = stateAccessor;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public void handle(final PdfExportActionModel model)
    {
    	
    	if(log.isDebugEnabled()) 
    	{
    		log.debug("Processing pdf export action on content with id: " + model.getContentId());
    	}

        // Stays null when the model has no content id, so a null id and an unknown id both take
        // the page-not-found branch below.
        AbstractPage abstractPage = null;

        if(model.getContentId() != null)
        {
            abstractPage = pageManager.getAbstractPage(model.getContentId());
        }

        if ( abstractPage == null )
        {
            // The error event has no page or state here, so the translated not-found text is the
            // only detail subscribers receive.
            final String errorMsg = comalaI18nBean.getText( DefaultPdfManager.K15T_PDF_EXPORT_PAGE_NOT_FOUND_MSG_KEY );

            eventPublisher.publish(
            		new PdfExportErrorEvent(this, null, null, errorMsg));
            
            log.error("There is no page with the following id: " + model.getContentId());

            return;
        }

        // Read before the try block, so the same state goes into both the success event and the
        // error event; an exception from this lookup is not caught here.
        final State pageState = stateAccessor.getLatestState( abstractPage );

        try
        {
            Attachment attachedPdf;

            // Null, empty and whitespace-only template ids all take the default export; any other
            // value passes the whole model on so the template can be applied.
            if(StringUtils.isBlank( model.getTemplateId() ))
            {
                attachedPdf = pdfManager.attachCurrentVersionPDF( abstractPage );
            }
            else
            {
                attachedPdf = pdfManager.attachCurrentVersionPDF( abstractPage, model );
            }

            eventPublisher.publish( new PdfExportSuccessEvent(this, abstractPage, pageState, attachedPdf));
        }
        catch (Exception e)
        {
        	// Also reached through the WorkflowException the manager throws when the exporter
        	// reports failure after the file was already attached, so that case is reported as an
        	// error event too.
        	log.error("There was an error processing pdf export action on content with id: " + model.getContentId(), e);
        	
            eventPublisher.publish( new PdfExportErrorEvent(this, abstractPage, pageState, e));
        }
    }
}
