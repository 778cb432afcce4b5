/*
 * Deserializes a read acknowledgement content property from JSON into its model with Jackson,
 * logging a warning and returning null instead of throwing when parsing fails.
 */
package com.brineren.confluence.workflowreports.mapper;

import com.brineren.confluence.readack.dataextractor.ReadAckContentPropertyModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAckContentMapper {

    private static final Logger log = LoggerFactory.getLogger(ReadAckContentMapper.class);

    /**
     * One static ObjectMapper serves every call; Jackson mappers can be shared across threads once
     * configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public ReadAckContentPropertyModel map(final String json) {
        try {
            return mapper.readValue(json, ReadAckContentPropertyModel.class);
        } catch (final IOException e) {
            log.warn("Cannot map object : {}  " , json, e);
            return null;
        }
    }
}
