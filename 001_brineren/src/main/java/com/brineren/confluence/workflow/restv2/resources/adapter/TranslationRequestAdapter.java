/*
 * Converts between the markup resource's request types and a flat object with a type tag, for
 * XML-binding serialization. unmarshal picks the concrete request from the tag "json2Markup" or
 * "markup2Json" and copies only that kind's payload. marshal does the reverse by checking the
 * runtime type.
 */
package com.brineren.confluence.workflow.restv2.resources.adapter;

import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.resources.WorkflowMarkupResource.Json2MarkupRequest;
import com.brineren.confluence.workflow.restv2.resources.WorkflowMarkupResource.Markup2JsonRequest;
import com.brineren.confluence.workflow.restv2.resources.WorkflowMarkupResource.TranslationRequest;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TranslationRequestAdapter extends XmlAdapter<TranslationRequestAdapter.AdaptedTranslationRequest, TranslationRequest>
{
    @Override
    public TranslationRequest unmarshal(final TranslationRequestAdapter.AdaptedTranslationRequest request)
    {
        // The tag comparison is exact and case-sensitive. A null type matches neither branch and
        // ends at the exception below.
        if ("json2Markup".equals(request.type))
        {
            return new Json2MarkupRequest(request.json);
        }
        else if ("markup2Json".equals(request.type))
        {
            return new Markup2JsonRequest(request.markup);
        }

        // An unrecognised tag fails loudly instead of yielding a null request.
        throw new IllegalArgumentException("Unknown type: " + request.type);
    }

    @Override
    public AdaptedTranslationRequest marshal(final TranslationRequest request)
    {
        // Only the type and the payload field of the matching subtype are filled. Any other request kind yields
        // an object with every field null.
        final AdaptedTranslationRequest adaptedTranslationRequest = new TranslationRequestAdapter.AdaptedTranslationRequest();
        if (request instanceof Json2MarkupRequest)
        {
            adaptedTranslationRequest.type = "json2Markup";
            adaptedTranslationRequest.json = ((Json2MarkupRequest) request).json;
        }
        else if (request instanceof Markup2JsonRequest)
        {
            adaptedTranslationRequest.type = "markup2Json";
            adaptedTranslationRequest.markup = ((Markup2JsonRequest) request).markup;
        }

        return adaptedTranslationRequest;
    }

    /**
     * Flat wire shape: type tells which of the two payload fields carries data, and the other
     * field stays null.
     */
    public static class AdaptedTranslationRequest
    {
        public String type;
        public String markup;
        public RestWorkflow json;
    }
}
