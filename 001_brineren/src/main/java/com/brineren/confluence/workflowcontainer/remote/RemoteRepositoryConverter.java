/*
 * SAX handler that turns the repository XML into a RemoteWorkflowsRepository. A workflows element
 * creates the repository, each workflow element builds a RemoteWorkflow that is added when its end
 * tag arrives, and category, description and body end tags fill the current workflow from
 * collected text. The order matters: a workflow needs an enclosing workflows element, and the
 * inner elements need an open workflow. Callers read the result through getRepository once parsing
 * ends.
 */
package com.brineren.confluence.workflowcontainer.remote;

import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteRepositoryConverter extends DefaultHandler {

    private StringBuffer value;
    private RemoteWorkflowsRepository repository;
    private RemoteWorkflow workflow;
    private String name;
    private String id;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The text buffer restarts at every start tag, so an end tag sees only the text since the
        // last start tag; a category's text becomes its description.
        value = new StringBuffer();
        if (qName.equals("workflows")) {
            // The learnmore flag is true only for the value true in any letter case; an absent
            // attribute gives false.
            repository = new RemoteWorkflowsRepository(getDate(attributes.getValue("date")), "true".equalsIgnoreCase(attributes.getValue("learnmore")));
        } else if (qName.equals("workflow")) {
            workflow = new RemoteWorkflow(
                    attributes.getValue("id"),
                    attributes.getValue("name"),
                    getInt(attributes.getValue("version")),
                    attributes.getValue("chart"),
                    attributes.getValue("url")
            );
        } else if (qName.equals("category")) {
            name = attributes.getValue("name");
            id = attributes.getValue("id");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("category")) {
            workflow.addCategory(id, name, value.toString().trim());
        } else if (qName.equals("description")) {
            workflow.setDescription(value.toString().trim());
        } else if (qName.equals("body")) {
            workflow.setBody(value.toString().trim());
        } else if (qName.equals("workflow")) {
            repository.add(workflow);
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        value.append(ch, start, length);
    }

    /**
     * A missing or non-numeric version aborts the whole parse through a SAXException.
     */
    private int getInt(String value) throws SAXException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SAXException(e);
        }
    }

    /**
     * A missing date attribute gives null; a value that does not match the formatter pattern
     * aborts the parse.
     */
    private Date getDate(String value) throws SAXException {
        if (value == null) {
            return null;
        }
        try {
            return getFormatter().parse(value);
        } catch (ParseException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Returns a new formatter per call, since SimpleDateFormat keeps mutable state while parsing.
     */
    public static SimpleDateFormat getFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
    }

    /**
     * Updates the repository's load time on every call, not just the first.
     */
    public RemoteWorkflowsRepository getRepository() {
        repository.refreshLoadTime();
        return repository;
    }

}
