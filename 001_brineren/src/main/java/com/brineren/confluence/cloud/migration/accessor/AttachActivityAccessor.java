/*
 * Stores one attach-activity task record per space as JSON in Bandana, under a fixed key in that
 * space's context. getStatus reads and deserialises the record, and setStatus serialises and
 * overwrites it.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachActivityAccessor {

    private static final Logger log = LoggerFactory.getLogger(AttachActivityAccessor.class);

    private static final String ATTACH_CSV_KEY = "com.brineren.workflows.attach.csv";

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final BandanaManager bandanaManager;

    public AttachActivityAccessor(@ComponentImport BandanaManager bandanaManager) {
        // Null fields are left out of the stored JSON, so they read back as whatever
        // AttachActivityTaskRecord defaults to.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.bandanaManager = bandanaManager;
    }

    public AttachActivityTaskRecord getStatus(String spaceKey) {
        final String val = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), ATTACH_CSV_KEY);
        // A missing, empty or unparsable value all lead to a fresh record with status NOT_RUN. A
        // parse failure is only logged.
        if (val != null && !val.isEmpty()) {
            try {
                return objectMapper.readValue(val, AttachActivityTaskRecord.class);
            } catch (IOException e) {
                log.error("Error deserialising AttachActivityTaskRecord", e);
            }
        }

        final AttachActivityTaskRecord record = new AttachActivityTaskRecord();
        record.setStatus(AttachActivityTaskStatus.NOT_RUN);
        return record;
    }

    public void setStatus(String spaceKey, AttachActivityTaskRecord status) {
        try {
            // If serialisation fails, the error is logged and the earlier stored value stays in
            // place. Callers get no exception.
            bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), ATTACH_CSV_KEY, objectMapper.writeValueAsString(status));
        } catch (IOException e) {
            log.error("Error serialising AttachActivityTaskRecord", e);
        }
    }
}
