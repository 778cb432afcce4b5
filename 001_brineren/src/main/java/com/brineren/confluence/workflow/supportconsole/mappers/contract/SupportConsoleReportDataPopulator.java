package com.brineren.confluence.workflow.supportconsole.mappers.contract;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

/**
 * Gathers one piece of support data for a target (a page or a space).
 */
public interface SupportConsoleReportDataPopulator<D extends SupportData, T> {
    D populateForTarget(T target);
}
