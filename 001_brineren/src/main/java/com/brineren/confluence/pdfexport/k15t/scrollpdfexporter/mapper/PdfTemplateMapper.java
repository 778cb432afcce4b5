package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.k15t.scroll.exporter.api.pdf.PdfTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for translate the output of k15t scroll exporter
 * object to a framework object
 * 
 *
 */
public class PdfTemplateMapper
{
    /***
     * Translate a k15t api retrieved list of pdf templates
     * to a a list of a framework objects
     *
     * @param pdfTemplateList list of PdfTemplate k15t objects
     * @return the same list of PdfTemplateExportIntegrationModel objects
     */
    
    public static List<PdfTemplateExportIntegrationModel> retrievedTemplatesToModel(List<PdfTemplate> pdfTemplateList) throws IOException
    {
    	// Never returns null. A null input list gives an empty list.
    	final List<PdfTemplateExportIntegrationModel> convertedPdfTemplateList = new ArrayList<PdfTemplateExportIntegrationModel>();

        if(pdfTemplateList != null)
        {
            // Order is kept. Each converted entry takes only the id, name and space key; its
            // user-typed template stays null.
            for(PdfTemplate pdfTemplate: pdfTemplateList)
            {
                final PdfTemplateExportIntegrationModel convertedPdfTemplate = new PdfTemplateExportIntegrationModel();
                convertedPdfTemplate.setTemplateId(pdfTemplate.getId());
                convertedPdfTemplate.setTemplateName(pdfTemplate.getName());
                convertedPdfTemplate.setSpaceKey( pdfTemplate.getSpaceKey() );
                convertedPdfTemplateList.add(convertedPdfTemplate);
            }
        }
        
        return convertedPdfTemplateList;
    }
}
