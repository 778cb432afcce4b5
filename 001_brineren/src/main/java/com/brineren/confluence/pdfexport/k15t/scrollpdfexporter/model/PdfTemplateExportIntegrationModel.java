/*
 * Holds one export template's id, name and space key, which PdfTemplateMapper fills from the
 * exporter's template list, plus a template name typed by the user.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the model that is used to pass information
 * trough the k15ts api
 */
public class PdfTemplateExportIntegrationModel
{
    /**
     * Id of the exporter's built-in template, the only id that isTemplateAvailable can reject.
     */
    private static final String DEFAULT_TEMPLATE_ID = "com.k15t.scroll.pdf.default-template-documentation";

    private String templateId;
    private String templateName;
    /**
     * Null until setSpaceKey is called, because neither constructor sets it.
     */
    private Optional<String> spaceKey;
    private String userTypedTemplate;

    public PdfTemplateExportIntegrationModel(String templateId, String userTypedTemplate )
    {
        this.templateId = templateId;
        this.userTypedTemplate = userTypedTemplate;
    }

    public PdfTemplateExportIntegrationModel(){}

    /**
     * Uses only its arguments and ignores the fields. It returns false only when the id matches
     * the default id ignoring case and the typed template is not blank. For example, the default
     * id with "Report" gives false, while the default id with "  ", or any other id, gives true.
     */
    public boolean isTemplateAvailable(String templateId, String userTypedTemplate)
    {
        if(DEFAULT_TEMPLATE_ID.equalsIgnoreCase(templateId ) &&
           StringUtils.isNotBlank( userTypedTemplate ))
        {
            return false;
        }

        return true;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Optional<String> getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(Optional<String> spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getUserTypedTemplate() {
        return userTypedTemplate;
    }

    public void setUserTypedTemplate(String userTypedTemplate) {
        this.userTypedTemplate = userTypedTemplate;
    }
}
