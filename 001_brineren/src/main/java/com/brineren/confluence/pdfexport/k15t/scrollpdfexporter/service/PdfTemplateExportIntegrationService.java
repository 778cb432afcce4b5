/*
 * Contract for listing the PDF templates available in a space, given its key, as plugin models.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;

import java.io.IOException;
import java.util.List;

public interface PdfTemplateExportIntegrationService {

    List<PdfTemplateExportIntegrationModel> retrieveAllTemplates(final String spaceKeySource) throws IOException;

}
