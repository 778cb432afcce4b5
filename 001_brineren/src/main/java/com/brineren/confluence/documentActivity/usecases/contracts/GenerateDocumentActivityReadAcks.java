package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;

import java.util.List;

/**
 * Builds the document activity of the stored read confirmations of a page.
 */
public interface GenerateDocumentActivityReadAcks {
    List<Activity> generate(AbstractPage content, List<ReadAckActivityModel> readAcks) throws Exception;
}
