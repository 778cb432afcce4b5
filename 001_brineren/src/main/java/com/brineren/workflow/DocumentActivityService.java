package com.brineren.workflow;

import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;

import java.util.List;

/**
 * Public access to the document activity (workflow history) of pages and spaces.
 */
public interface DocumentActivityService
{
    /**
     * @return The activity of the given pages, filtered, sorted and paged as the query says
     */
    DocumentActivityResult getPagesActivity(List<Long> pageIds, DocumentActivityQuery query);

    /**
     * @return The activity of the pages in the given spaces, filtered, sorted and paged as the
     *         query says
     */
    DocumentActivityResult getSpacesActivity(List<String> spaceKeys, DocumentActivityQuery query);
}
