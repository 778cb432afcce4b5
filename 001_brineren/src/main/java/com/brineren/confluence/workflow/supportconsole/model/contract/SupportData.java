package com.brineren.confluence.workflow.supportconsole.model.contract;

/**
 * A piece of support data: the name it is logged under and the file it is written to in the support package; either
 * may be null for data that is written as part of another.
 */
public interface SupportData {
    String getLogClassName();

    String getFilename();
}
