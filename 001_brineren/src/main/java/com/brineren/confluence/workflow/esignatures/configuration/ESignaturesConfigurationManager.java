/*
 * Reads and writes the e-signature credential mode as a single string in Bandana storage. Both
 * directions go through ESignatureCredentials.Credentials.fromString. Writes store the parsed
 * mode's value or are refused with an error log. Reads map the stored string back to a mode and
 * fall back to a default when nothing usable is stored.
 */
package com.brineren.confluence.workflow.esignatures.configuration;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ESignaturesConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ESignaturesConfigurationManager.class);
    private static final String CONFIG_ESIGNATURES_CREDENTIALS_KEY = "com.brineren.workflow.esignatures.credentials";
    /**
     * Returned by the getter when nothing valid is stored, for example before any mode has been
     * saved.
     */
    private static final String DEFAULT_ESIGNATURES_CREDENTIALS = "confluence";

    private final BandanaManager bandanaManager;
    /**
     * All settings of this class are stored in the shared Brineren Bandana context under the key
     * above.
     */
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public ESignaturesConfigurationManager(@ComponentImport final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public String getESignaturesCredentials() {
        final String eSignaturesCredentials = (String) bandanaManager.getValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY);
        // The stored string is parsed again rather than returned as is, so a value that no longer
        // matches a known mode yields the default.
        ESignatureCredentials.Credentials credentials = ESignatureCredentials.Credentials.fromString(eSignaturesCredentials);
        return credentials != null ? credentials.getValue() : DEFAULT_ESIGNATURES_CREDENTIALS;
    }

    /**
     * Invalid input leaves the stored setting unchanged. A recognised mode is stored as the parsed
     * mode's getValue() string, not as the raw argument.
     */
    public void setESignaturesCredentials(final String eSignaturesCredentials) {
        ESignatureCredentials.Credentials parsedCredentials = ESignatureCredentials.Credentials.fromString(eSignaturesCredentials);
        if (parsedCredentials != null) {
            bandanaManager.setValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY, parsedCredentials.getValue());
            if (log.isDebugEnabled()) {
                log.debug("E-Signatures Credentials configuration saved : " + parsedCredentials);
            }
        } else {
            log.error("Invalid E-Signatures Credentials");
        }
    }

}
