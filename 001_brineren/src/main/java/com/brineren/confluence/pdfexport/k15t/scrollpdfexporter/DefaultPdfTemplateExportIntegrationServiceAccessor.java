/*
 * Spring component that builds a PdfTemplateExportIntegrationServiceHolder lazily, on the first
 * call to the getter. It follows the same steps as the export accessor: probe the class loader for
 * the exporter API class, load the template factory by name, create it through the application
 * context's bean factory, and take the holder from its get method. Failures are logged rather than
 * thrown, so callers receive null.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultPdfTemplateExportIntegrationServiceAccessor implements PdfTemplateExportIntegrationServiceAccessor {
    private final static Logger log = LoggerFactory.getLogger(DefaultPdfTemplateExportIntegrationServiceAccessor.class);
    private final ApplicationContext applicationContext;
    private PdfTemplateExportIntegrationServiceHolder pdfTemplateExportIntegrationServiceHolder;

    public DefaultPdfTemplateExportIntegrationServiceAccessor(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void initPdfTemplateExportIntegrationServiceHolder() {
        // The factory class is loaded dynamically and only created on first use, so that a missing
        // PDF export plugin doesn't cause class not found errors when this component is instantiated.
        try {
            Class<?> pdfTemplateExportIntegrationServiceFactoryClass = getPdfTemplateServiceClass();
            if (pdfTemplateExportIntegrationServiceFactoryClass != null) {
                // The bean factory creates the instance with constructor autowiring, and false
                // disables the dependency check. The cast fails if the loaded class is not a
                // PdfTemplateExportIntegrationServiceFactory.
                PdfTemplateExportIntegrationServiceFactory pdfTemplateExportIntegrationServiceFactory = (PdfTemplateExportIntegrationServiceFactory)applicationContext.getAutowireCapableBeanFactory().createBean(pdfTemplateExportIntegrationServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                pdfTemplateExportIntegrationServiceHolder = pdfTemplateExportIntegrationServiceFactory.get();
            }
        } catch (Exception e) {
            log.error("Could not create pdfTemplateServiceHolder", e);
        }
    }

    private Class<?> getPdfTemplateServiceClass() {
        try {
            // The probe tests for PdfExportService, not PdfTemplateService, so only that class
            // decides whether the template factory is loaded.
            getClass().getClassLoader().loadClass("com.k15t.scroll.exporter.api.pdf.PdfExportService");
            return getClass().getClassLoader().loadClass("com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

    @Override
    public PdfTemplateExportIntegrationServiceHolder getPdfTemplateExportIntegrationServiceHolder() {
        // The field stays null after a failed attempt, so each later call repeats the probe and
        // creation until one succeeds.
        if(pdfTemplateExportIntegrationServiceHolder == null) initPdfTemplateExportIntegrationServiceHolder();
        return pdfTemplateExportIntegrationServiceHolder;
    }
}
