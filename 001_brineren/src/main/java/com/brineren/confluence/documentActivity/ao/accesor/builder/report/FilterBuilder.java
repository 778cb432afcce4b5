/*
 * Contract for report filters: shouldApply decides inclusion, and build returns one clause query
 * or null, optionally qualifying columns with the activity alias.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import net.java.ao.Query;

public interface FilterBuilder {

    Query build(InternalDocumentActivityQuery query);
    Query build(InternalDocumentActivityQuery query, boolean aliasRequired);
    boolean shouldApply(InternalDocumentActivityQuery query);
}
