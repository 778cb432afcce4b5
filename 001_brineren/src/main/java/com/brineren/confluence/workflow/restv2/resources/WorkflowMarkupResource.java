/*
 * REST endpoints that translate a workflow between its JSON form and its wiki markup, and turn a
 * server workflow into its cloud form. Each endpoint wraps its work in an anonymous command from
 * the base resource, whose execute runs the edition and permission checks read from the
 * annotations before doExecute. The translation request is polymorphic on its type property. A
 * JSON request is validated against the schema, mapped to a workflow and written out as markup. A
 * markup request is parsed and mapped back to JSON. Each is answered with a request of the other
 * kind.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflow.restv2.resources.adapter.TranslationRequestAdapter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * Translates workflow markup between its two forms: JSON (validated against the workflow schema) to wiki
 * markup, and wiki markup to JSON. The answer is the request for the way back.
 */
@WorkflowsAppRequired
@Path("/markup")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class WorkflowMarkupResource extends AbstractRestResource {

    // Turns server workflow commands into their cloud form. It is used only by translateToCloud.
    private final WorkflowTranslator workflowTranslator;

    public WorkflowMarkupResource(@ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
            WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean,
            WorkflowTranslator workflowTranslator) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.workflowTranslator = workflowTranslator;
    }

    /**
     * The cloud form of a server workflow given as JSON (as markup2Json answers it), with the elements and
     * parameters that do not carry over.
     */
    @WorkflowsLiteAppRequired
    @POST
    @Path("/translate/cloud")
    public Response translateToCloud(final Map<String, Object> workflow) {

        // The command must stay an anonymous class inside this method, because the base command
        // reads the endpoint's annotations from there. The workflow map is handed to the
        // translator as received.
        return new RestCommand() {
            @Override
            public Response doExecute() throws Exception {
                return Response.ok(workflowTranslator.handle(ServerWorkflowCommand.builder().workflow(workflow).build())).build();
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @POST
    @Path("/translate")
    public Response translate(final TranslationRequest request) {

        return new RestCommand() {
            @Override
            public Response doExecute() throws Exception {
                // Schema validation runs before the mapping, so JSON that fails the schema is
                // rejected before any workflow object is built.
                if (request instanceof Json2MarkupRequest) {
                    RestWorkflow json = ((Json2MarkupRequest) request).json;
                    workflowMarkupManager.validateJsonMarkup(json);
                    Workflow workflow = Mappers.workflowMapper.fromRest(json);
                    // A workflow can be built yet still carry an error message. That message is
                    // thrown as an exception instead of producing markup.
                    if (StringUtils.isNotEmpty(workflow.getErrorMessage())) {
                        throw new WorkflowException(workflow.getErrorMessage());
                    }
                    // The answer is a markup2Json request holding the markup, so posting it back
                    // to this endpoint yields the JSON again.
                    return Response.ok(new Markup2JsonRequest(workflow.toMacro().toString())).build();
                }
                if (request instanceof Markup2JsonRequest) {
                    Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(((Markup2JsonRequest) request).markup);
                    // Markup that holds no workflow gives null from the parser, and this is
                    // answered as an error rather than as empty JSON.
                    if (workflow == null) {
                        throw new WorkflowException("The markup holds no workflow");
                    }
                    if (StringUtils.isNotEmpty(workflow.getErrorMessage())) {
                        throw new WorkflowException(workflow.getErrorMessage());
                    }
                    return Response.ok(new Json2MarkupRequest(toRest(workflow))).build();
                }
                // Reached by a body of neither type, including a null request, which is answered
                // with 400.
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }.execute();
    }

    /**
     * A translation asked for, told apart by its "type": "json2Markup" carries the workflow as JSON,
     * "markup2Json" as wiki markup. JAXB reads it through the adapter, Jackson through the type.
     */
    @XmlJavaTypeAdapter(TranslationRequestAdapter.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            // The current Jackson annotations and the older codehaus ones declare the same two
            // names, so the type property is understood whichever Jackson the JSON provider uses.
            @JsonSubTypes.Type(value = Json2MarkupRequest.class, name = "json2Markup"),
            @JsonSubTypes.Type(value = Markup2JsonRequest.class, name = "markup2Json")
    })
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Json2MarkupRequest.class, name = "json2Markup"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Markup2JsonRequest.class, name = "markup2Json")
    })
    public abstract static class TranslationRequest {
    }

    // JAXB binds the public fields directly. The empty constructors below let JAXB and Jackson
    // create the request before filling it.
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Json2MarkupRequest extends TranslationRequest {
        public RestWorkflow json;

        public Json2MarkupRequest() {
        }

        public Json2MarkupRequest(RestWorkflow json) {
            this.json = json;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Markup2JsonRequest extends TranslationRequest {
        public String markup;

        public Markup2JsonRequest() {
        }

        public Markup2JsonRequest(String markup) {
            this.markup = markup;
        }
    }
}
