/*
 * Spring component that builds a PdfExportServiceHolder lazily, on the first call to the getter.
 * It first probes the class loader for the exporter API class. Only if that succeeds does it load
 * the factory class by name, have the application context create it, and ask it for the holder.
 * Any failure is logged and null is returned.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultPdfExportServiceAccessor implements PdfExportServiceAccessor {
    private final static Logger log = LoggerFactory.getLogger(DefaultPdfExportServiceAccessor.class);
    private final ApplicationContext applicationContext;
    private PdfExportServiceHolder pdfExportServiceHolder;

    public DefaultPdfExportServiceAccessor(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void initPdfExportServiceHolder() {
        // The factory class is loaded dynamically and only created on first use, so that a missing
        // PDF export plugin doesn't cause class not found errors when this component is instantiated.
        try {
            Class<?> pdfExportServiceFactoryClass = getPdfExportServiceClass();
            if (pdfExportServiceFactoryClass != null) {
                // AUTOWIRE_CONSTRUCTOR lets the bean factory fill the factory's constructor
                // dependencies, and false turns off its dependency check.
                PdfExportServiceFactory pdfExportServiceFactory = (PdfExportServiceFactory) applicationContext.getAutowireCapableBeanFactory().createBean(pdfExportServiceFactoryClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                pdfExportServiceHolder = pdfExportServiceFactory.get();
            }
        } catch (Exception e) {
            log.error("Could not create PdfExportServiceHolder", e);
        }
    }

    private Class<?> getPdfExportServiceClass() {
        try {
            // The loaded class is discarded, because this call only tests availability. A failure
            // here skips loading the factory and returns null.
            getClass().getClassLoader().loadClass("com.k15t.scroll.exporter.api.pdf.PdfExportService");
            return getClass().getClassLoader().loadClass("com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

    @Override
    public PdfExportServiceHolder getPdfExportServiceHolder() {
        // Null means the holder was never built or the last attempt failed, so an unavailable
        // exporter is probed again on every call.
        if(pdfExportServiceHolder == null) initPdfExportServiceHolder();
        return pdfExportServiceHolder;
    }
}
