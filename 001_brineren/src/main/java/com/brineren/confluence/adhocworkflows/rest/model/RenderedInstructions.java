/*
 * An immutable XML value under the root "instructions", serialized straight from its three private
 * fields. Apart from the constructor, nothing sets them.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Workflow instructions ready for display: the title as escaped text, the body as rendered HTML.
 */
@XmlRootElement(name = "instructions")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderedInstructions {

    private String title;

    private String body;

    private String style;

    /**
     * JAXB needs this no-argument constructor; an object built this way has all three fields null.
     */
    public RenderedInstructions() {
    }

    public RenderedInstructions(String title, String body, String style) {
        this.title = title;
        this.body = body;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getStyle() {
        return style;
    }
}
