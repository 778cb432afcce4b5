package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson mixin for ActionType.Type: written as its schema value (e.g. "state").
 */
public abstract class ActionTypeMixing {
    @JsonValue
    public abstract String getValue();
}
