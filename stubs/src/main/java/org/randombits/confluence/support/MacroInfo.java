// Stand-in for the randombits support library's macro information: a macro's parameters, its body and the page
// context it renders in.
package org.randombits.confluence.support;

import com.atlassian.confluence.renderer.PageContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroInfo {
    private final Map<String, String> macroParams;
    private final String macroBody;
    private final PageContext pageContext;

    public MacroInfo(Map<String, String> macroParams, String macroBody, PageContext pageContext) {
        this.macroParams = macroParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(macroParams);
        this.macroBody = macroBody;
        this.pageContext = pageContext;
    }

    public Map<String, String> getMacroParamsMap() {
        return macroParams;
    }

    public Parameters getMacroParams() {
        return new Parameters(macroParams);
    }

    public String getMacroBody() {
        return macroBody;
    }

    public PageContext getPageContext() {
        return pageContext;
    }
}
