// Stand-in for the Reporting plugin's base of reporter macros (inside a report-table): the macro's filters in its
// body make the criteria, the subclass's query finds the items that pass them, and the items of the value type go to
// the report being built.
package net.customware.reporting.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import net.customware.reporting.confluence.ReportingMacroAssistant;
import net.customware.reporting.confluence.license.LicenseChecker;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AbstractReporterMacro extends BaseMacro implements Macro {
    protected Class<?> valueType = Object.class;

    private final ReportingMacroAssistant reportingMacroAssistant;
    private final LicenseChecker licenseChecker;

    protected AbstractReporterMacro(ReportingMacroAssistant reportingMacroAssistant, LicenseChecker licenseChecker) {
        this.reportingMacroAssistant = reportingMacroAssistant;
        this.licenseChecker = licenseChecker;
    }

    protected abstract Query<?> createQuery(MacroInfo macroInfo) throws QueryException;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) {
        RenderContext renderContext = context == null ? null : context.getPageContext();
        Criteria criteria = reportingMacroAssistant.collectCriteria(body, renderContext);
        try {
            List<?> items = createQuery(new MacroInfo(parameters, body)).execute(criteria);
            reportingMacroAssistant.report(items.stream().filter(valueType::isInstance).collect(Collectors.toList()));
            return "";
        } catch (QueryException e) {
            return "<div class=\"error\">" + e.getMessage() + "</div>";
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        return execute((Map<String, String>) parameters, body, new DefaultConversionContext(renderContext));
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
