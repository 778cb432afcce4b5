/*
 * Converts workflow definitions between wiki markup, JSON text and the internal Workflow model,
 * and checks JSON text against JSON Schema files read from the classpath. Reading JSON first
 * validates the text against the workflow schema, then binds it to RestWorkflow with Jackson, then
 * maps it with Mappers.workflowMapper.fromRest. Writing goes the other way through toRest and
 * Jackson. The only state is the injected WorkflowParser, which is used for wiki markup alone.
 * Parse and serialization failures are logged, and null is returned instead of an exception.
 */
package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.Optional;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowMarkupManager implements WorkflowMarkupManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowMarkupManager.class);

    private final WorkflowParser workflowParser;

    public DefaultWorkflowMarkupManager(WorkflowParser workflowParser) {
        this.workflowParser = workflowParser;
    }

    @Override
    public void validateJsonMarkup(String jsonMarkup) throws MarkupValidationException {
        try {
            // The schema resource is read and compiled again on every call. Text that is not a
            // JSON object fails inside the JSONObject constructor with an unchecked exception, not
            // with MarkupValidationException.
            this.getSchema("/workflows/schema-workflow.json").validate(new JSONObject(jsonMarkup));
        } catch (ValidationException vex) {
            // getAllMessages gathers the messages of nested violations, so the caller sees every
            // failing rule and not only the top-level summary.
            throw new MarkupValidationException(vex.getAllMessages());
        }
    }

    /**
     * Takes an absolute classpath resource path, tokenizes the stream into a JSONObject and
     * compiles it with SchemaLoader. An IOException, which can come from closing the stream, is
     * rethrown unchecked.
     */
    private Schema getSchema(String jsonSchema) {
        try (InputStream inputStream = getClass().getResourceAsStream(jsonSchema)) {
            final JSONObject rawSchema = new JSONObject(new JSONTokener(inputStream));
            return SchemaLoader.load(rawSchema);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void validateJsonMarkup(RestWorkflow workflow) throws MarkupValidationException {
        try {
            // NON_EMPTY leaves out null and empty fields, so the schema sees absent keys rather
            // than explicit nulls or empty lists.
            String json = new ObjectMapper().
                    setSerializationInclusion(JsonInclude.Include.NON_EMPTY).
                    writeValueAsString(workflow);
            // The guard skips building the concatenated string when debug logging is off.
            if (log.isDebugEnabled())
                log.debug("Validating JSON markup against schema\n" + json);
            validateJsonMarkup(json);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
        }
    }

    @Override
    public Workflow parseFromWikiMarkup(String wikiMarkup) {
        try {
            // A WorkflowException becomes a null result, so callers must check for null.
            return this.workflowParser.parseWorkflow(wikiMarkup);
        } catch (WorkflowException ex) {
            return null;
        }
    }

    @Override
    public Workflow parseFromJsonMarkup(String jsonMarkup) throws MarkupValidationException {
        // Validation runs before binding, so schema-invalid text raises MarkupValidationException
        // and never reaches the mapper.
        validateJsonMarkup(jsonMarkup);
        try {
            RestWorkflow restWorkflow = new ObjectMapper().readValue(jsonMarkup, RestWorkflow.class);
            return Mappers.workflowMapper.fromRest(restWorkflow);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
            return null;
        }
    }

    @Override
    public String convertToJson(Workflow workflow) {
        RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
        try {
            // Tabs and newlines are deleted without a replacement, so "a\nb" becomes "ab". The
            // second regex then drops leading and trailing spaces and collapses each run of spaces
            // to the single space captured in group 1. For example, "  Review\n  step  " becomes "
            // Review  step  " and then "Review step".
            if (Objects.nonNull(restWorkflow.description))
                restWorkflow.description = restWorkflow.description.
                        replaceAll("[\\n\\t]", "").
                        replaceAll("^ +| +$|( )+", "$1");
            return new ObjectMapper().
                    setSerializationInclusion(JsonInclude.Include.NON_EMPTY).
                    writeValueAsString(restWorkflow);
        } catch (IOException ex) {
            log.error("Error parsing the json markup", ex);
            return null;
        }
    }

    /**
     * Returns an empty Optional when the markup matches the schema at the given resource path.
     * Otherwise it returns the text of the validation exception, rather than throwing it as the
     * single-argument overload does.
     */
    @Override
    public Optional<String> validateJsonMarkup(String jsonMarkup, String jsonSchema) {
        try {
            Schema schema = getSchema(jsonSchema);
            schema.validate(new JSONObject(jsonMarkup));
            return Optional.empty();
        } catch (ValidationException e) {
            return Optional.ofNullable(e.toString());
        }
    }
}
