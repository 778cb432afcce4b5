package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The instructions shown when content is created under the workflow: a title, a wiki markup body and a
 * message style.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestInstructions {
    public String title;
    public String body;
    public String style;

    public RestInstructions() {
    }

    public RestInstructions(String title, String body, String style) {
        this.title = title;
        this.body = body;
        this.style = style;
    }
}
