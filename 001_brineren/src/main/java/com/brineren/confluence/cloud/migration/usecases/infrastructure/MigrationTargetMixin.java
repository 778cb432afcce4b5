package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson mixin for the migration Target: its properties in schema order.
 */
@JsonPropertyOrder({"targetId", "targetVersion"})
public abstract class MigrationTargetMixin {
}
