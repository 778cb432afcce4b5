// Stand-in for the Reporting plugin's base of filter macros (in a reporter's body): the subclass's criterion joins
// the criteria of the enclosing reporter.
package net.customware.confluence.reporting.macro;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import net.customware.reporting.confluence.ReportingMacroAssistant;

import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.confluence.support.MacroInfo;

import java.util.Map;

public abstract class AbstractFilterMacro extends BaseMacro {
    protected abstract Criterion createCriterion(MacroInfo macroInfo);

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        PageContext pageContext = renderContext instanceof PageContext ? (PageContext) renderContext : null;
        Criterion criterion = createCriterion(new MacroInfo((Map<String, String>) parameters, body, pageContext));
        ReportingMacroAssistant.addCriterion(criterion::matches);
        return "";
    }
}
