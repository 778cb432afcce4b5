/*
 * Renders a Confluence macro by generating, at run time, a subclass of a reporting plugin's
 * abstract reporter macro and letting that subclass do the rendering, with the query swapped for
 * one built here. execute loads three plugin classes by name, fetches two of them as OSGi
 * services, then uses a cglib Enhancer whose interceptor routes createQuery to a
 * WorkflowReporterMacroDelegate backed by the WorkflowReportManager. Each stage that can fail
 * returns a localized message instead of throwing. The legacy RenderContext entry point wraps its
 * context and goes through the same path.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.OsgiUtils;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.workflow.ContentReportingService;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.lang.reflect.Field;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowReporterMacro extends BaseMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(WorkflowReporterMacro.class);

    /**
     * These names are resolved in execute through this class's loader; if any one is absent,
     * execute returns the plugin-not-found text instead of rendering.
     */
    public static final String ABSTRACT_REPORTER_MACRO_CLASS = "net.customware.reporting.confluence.macro.AbstractReporterMacro";
    public static final String REPORTING_MACRO_ASSISTANT_CLASS = "net.customware.reporting.confluence.ReportingMacroAssistant";
    public static final String LICENSE_CHECKER_CLASS ="net.customware.reporting.confluence.license.LicenseChecker";

    protected final ContentReportingService contentReportingService;
    /**
     * Handed to a new delegate each time the generated macro asks for a query.
     */
    private final WorkflowReportManager workflowReportManager;

    private final ComalaI18nBean comalaI18nBean;

    public WorkflowReporterMacro(final ContentReportingService contentReportingService,
            final WorkflowReportManager workflowReportManager,
            final ComalaI18nBean comalaI18nBean) {
        this.contentReportingService = contentReportingService;
        this.workflowReportManager = workflowReportManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public String execute(final Map<String, String> params, final String body, final ConversionContext conversionContext) {

        ClassLoader cl;
        final Class<?> abstractReporterMacroClass,
                reportingMacroAssistantClass,
                licenseCheckerClass;

        // All three classes are needed before anything is built, so a single
        // ClassNotFoundException ends rendering with one message.
        try {
            cl = getClass().getClassLoader();
            abstractReporterMacroClass = cl.loadClass(ABSTRACT_REPORTER_MACRO_CLASS);
            reportingMacroAssistantClass = cl.loadClass(REPORTING_MACRO_ASSISTANT_CLASS);
            licenseCheckerClass = cl.loadClass(LICENSE_CHECKER_CLASS);
        } catch (ClassNotFoundException cnf) {
            return comalaI18nBean.getText("com.brineren.macro.reporting.error.reporting-plugin-not-found");
        }

        // Either service being null stops rendering with the nullServices message, since the
        // generated macro's constructor takes both.
        Object reportingMacroAssistant =   OsgiUtils.getService(reportingMacroAssistantClass);
        Object licenseChecker = OsgiUtils.getService(licenseCheckerClass);

        if(reportingMacroAssistant == null || licenseChecker == null) {
            return comalaI18nBean.getText("com.brineren.macro.reporting.error.nullServices");
        }

        // The generated subclass is defined in cl, the loader that resolved the plugin classes,
        // and extends the abstract reporter macro.
        Enhancer enhancer = new Enhancer();
        enhancer.setClassLoader(cl);
        enhancer.setSuperclass(abstractReporterMacroClass);
        // Only a non-Object method named createQuery is redirected: its first argument, the
        // plugin's MacroInfo, is rebuilt as the support MacroInfo with the same params and body
        // plus this call's page context, and a fresh delegate builds the query; every other call
        // runs the superclass code through invokeSuper.
        MethodInterceptor methodInterceptor = (obj, method, args, proxy) -> {
            if (method.getDeclaringClass() != Object.class && "createQuery".equals(method.getName())) {
                MacroInfo macroInfo = (MacroInfo) args[0];
                org.randombits.confluence.support.MacroInfo macroInfo1 =
                        new org.randombits.confluence.support.MacroInfo(macroInfo.getMacroParamsMap(),
                                macroInfo.getMacroBody(), conversionContext.getPageContext());

                return new WorkflowReporterMacroDelegate(workflowReportManager).createQuery(macroInfo1);
            }

            return proxy.invokeSuper(obj, args);
        };

        try {
            enhancer.setCallback(methodInterceptor);
            // create picks the superclass constructor whose parameters are the assistant type then
            // the license checker type, in that order, and the result is cast to Macro.
            Macro macro =(Macro)enhancer.create(new Class[]{reportingMacroAssistantClass, licenseCheckerClass},
                    new Object[]{reportingMacroAssistant, licenseChecker});

            // The proxy's superclass is the abstract reporter macro, whose declared field
            // valueType is forced to AbstractPage.class to match the value type of the delegate's
            // query.
            Field field = macro.getClass().getSuperclass().getDeclaredField("valueType");
            field.setAccessible(true);
            field.set(macro, AbstractPage.class);

            return macro.execute(params, body, conversionContext);
        } catch (Exception ex) {
            String i18nError = comalaI18nBean.getText("com.brineren.macro.reporting.error.general-error");
            log.error(i18nError, ex);
            return i18nError;
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
    @Override
    public boolean hasBody() {
        return true;
    }
    @Override
    public RenderMode getBodyRenderMode() {
        // The body reaches the legacy path unrendered.
        return RenderMode.NO_RENDER;
    }

    /**
     * Wraps the legacy RenderContext so that the interceptor can read a page context from the
     * resulting ConversionContext.
     */
    @Override
    public String execute(Map map, String s, RenderContext rc) throws MacroException {
        return execute(map, s, new DefaultConversionContext(rc));
    }
}
