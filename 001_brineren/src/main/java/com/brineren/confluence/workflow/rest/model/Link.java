package com.brineren.confluence.workflow.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A link to a resource, such as a user's avatar: its address, the kind of resource it points to and
 * how it relates to the object that holds it. Bound by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Link {
    public String href;
    public String type;
    public String rel;

    /**
     * JAXB and Jackson need this constructor to create the object before filling its fields.
     */
    public Link() {
    }
}
