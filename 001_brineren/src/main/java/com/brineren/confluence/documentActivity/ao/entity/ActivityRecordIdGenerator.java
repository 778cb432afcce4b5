package com.brineren.confluence.documentActivity.ao.entity;

import java.util.UUID;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

/**
 * Gives a new activity record its text id when the row is inserted without one (ActivityRecordAccessorImpl.create
 * passes no ID): a random UUID, unique across instances and kept as the record's id for good.
 */
public class ActivityRecordIdGenerator implements ValueGenerator<String> {

    @Override
    public String generateValue(EntityManager entityManager) {
        return UUID.randomUUID().toString();
    }
}
