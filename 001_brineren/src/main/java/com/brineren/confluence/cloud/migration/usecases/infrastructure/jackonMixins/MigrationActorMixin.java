package com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson mixin for the migration Actor: its properties in schema order.
 */
@JsonPropertyOrder({"id", "name"})
public abstract class MigrationActorMixin {
}
