// Stand-in for the randombits support library's macro information (newer generation): a reporter macro's parameters
// and body.
package com.servicerocket.confluence.randombits.support.confluence;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroInfo {
    private final Map<String, String> macroParams;
    private final String macroBody;

    public MacroInfo(Map<String, String> macroParams, String macroBody) {
        this.macroParams = macroParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(macroParams);
        this.macroBody = macroBody;
    }

    public Map<String, String> getMacroParamsMap() {
        return macroParams;
    }

    public String getMacroBody() {
        return macroBody;
    }
}
