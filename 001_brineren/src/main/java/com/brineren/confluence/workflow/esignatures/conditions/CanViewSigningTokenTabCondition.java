/*
 * Web condition that shows the signing token tab only when the configured e-signature credential
 * mode is OTP. The configuration manager is injected through the constructor and read again on
 * each display check, so a changed setting takes effect without a reload; init takes no
 * parameters.
 */
package com.brineren.confluence.workflow.esignatures.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;

import java.util.Map;

public class CanViewSigningTokenTabCondition implements Condition {

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    public CanViewSigningTokenTabCondition(ESignaturesConfigurationManager eSignaturesConfigurationManager) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
        // no-op
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // An unset or unrecognised setting resolves to the manager's default mode, so in that case
        // the tab shows only if the default matches OTP.
        String eSignature = eSignaturesConfigurationManager.getESignaturesCredentials();
        return ESignatureCredentials.Credentials.OTP.getValue().equals(eSignature);
    }
}
