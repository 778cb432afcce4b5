/*
 * Looks up the Scroll PDF templates of a space and resolves a given string to a template id. All
 * templates are fetched from the exporter's template service and mapped to plugin models. The
 * string is matched first against template names, then against template ids, and falls back to a
 * fixed default id when neither matches. Every resolution fetches the full template list again.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceHolder;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper.PdfTemplateMapper;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfTemplateExportIntegrationModel;
import com.k15t.scroll.exporter.api.pdf.PdfTemplate;
import com.k15t.scroll.exporter.api.pdf.PdfTemplateService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DefaultPdfTemplateExportIntegrationService implements PdfTemplateExportIntegrationService {

    private final PdfTemplateExportIntegrationServiceAccessor pdfTemplateExportIntegrationServiceAccessor;

    /**
     * Returned by getTemplateById when the given string matches no template name or id in the
     * space.
     */
    private static final String DEFAULT_TEMPLATE_ID = "com.k15t.scroll.pdf.default-template-documentation";

    public DefaultPdfTemplateExportIntegrationService(final PdfTemplateExportIntegrationServiceAccessor pdfTemplateExportIntegrationServiceAccessor) {
        this.pdfTemplateExportIntegrationServiceAccessor = pdfTemplateExportIntegrationServiceAccessor;
    }

    @Override
    public List<PdfTemplateExportIntegrationModel> retrieveAllTemplates(final String spaceKey) throws IOException {
        // The holder is fetched from the accessor on each call, and its service is cast to
        // PdfTemplateService.
        PdfTemplateService pdfTemplateService = (PdfTemplateService) getPdfTemplateService().getPdfTemplateService();

        List<PdfTemplate> pdfTemplateList = pdfTemplateService.getTemplates(spaceKey);

        return PdfTemplateMapper.retrievedTemplatesToModel(pdfTemplateList);
    }

    private PdfTemplateExportIntegrationServiceHolder getPdfTemplateService() {
        return this.pdfTemplateExportIntegrationServiceAccessor.getPdfTemplateExportIntegrationServiceHolder();
    }

    public String getTemplateId(String templateName, String spaceKey) throws IOException {

        return getTemplateByName(templateName, spaceKey);
    }

    /**
     * Example: with a template named "Manual" whose id is "t1", the input "Manual" gives "t1" and
     * the input "t1" also gives "t1" through the id pass. The input "Other" gives
     * DEFAULT_TEMPLATE_ID. The first match wins when several templates share a name.
     */
    public String getTemplateByName(String templateName, String spaceKey) throws IOException {
        List<PdfTemplateExportIntegrationModel> retrievedTemplates = retrieveAllTemplates(spaceKey);

        Optional<String> existingTemplateId = retrievedTemplates.stream()
                .filter(template -> template.getTemplateName().equals(templateName))
                .map(PdfTemplateExportIntegrationModel::getTemplateId)
                .findFirst();

        // orElseGet defers the id pass so that it runs only when no name matched.
        return existingTemplateId.orElseGet(() -> getTemplateById(retrievedTemplates, templateName));
    }

    private String getTemplateById(List<PdfTemplateExportIntegrationModel> retrievedTemplates, String templateName) {
        Optional<String> existingTemplateId = retrievedTemplates.stream()
                .filter(template -> template.getTemplateId().equals(templateName))
                .map(PdfTemplateExportIntegrationModel::getTemplateId)
                .findFirst();

        return existingTemplateId.orElse(DEFAULT_TEMPLATE_ID);
    }
}
