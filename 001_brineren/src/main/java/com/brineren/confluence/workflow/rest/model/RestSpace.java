package com.brineren.confluence.workflow.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A space as the REST resources list it: its name and key. Bound by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestSpace {
    public String name;
    public String key;

    /**
     * JAXB and Jackson need this constructor to create the object before filling its fields.
     */
    public RestSpace() {
    }

    public RestSpace(String name, String key) {
        this.name = name;
        this.key = key;
    }
}
