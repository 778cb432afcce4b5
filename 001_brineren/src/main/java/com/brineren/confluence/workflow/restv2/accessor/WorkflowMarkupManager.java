package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;

import java.util.Optional;

/**
 * Workflow markup in its two forms, wiki markup and JSON: validation of the JSON against the workflow schema
 * and conversion between the forms.
 */
public interface WorkflowMarkupManager {

    /**
     * @throws MarkupValidationException when the JSON does not match the workflow schema
     */
    void validateJsonMarkup(String jsonMarkup) throws MarkupValidationException;

    void validateJsonMarkup(RestWorkflow workflow) throws MarkupValidationException;

    /**
     * @return the workflow of the wiki markup, or null when the markup holds none
     */
    Workflow parseFromWikiMarkup(String wikiMarkup);

    Workflow parseFromJsonMarkup(String jsonMarkup) throws MarkupValidationException;

    String convertToJson(Workflow workflow);

    /**
     * @return the violations of the JSON against the schema at that class path, empty when it matches
     */
    Optional<String> validateJsonMarkup(String jsonMarkup, String jsonSchema);
}
