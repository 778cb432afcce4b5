package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson mixin for ActionDetail.Type: written as its schema value (e.g. "comment").
 */
public abstract class ActionDetailMixing {
    @JsonValue
    public abstract String getValue();
}
