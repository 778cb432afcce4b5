package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson mixin for the migration Activity: its properties in schema order.
 */
@JsonPropertyOrder({"serverTarget", "cloudTarget", "moment", "action"})
public abstract class MigrationActivityMixin {
}
