/*
 * Collects templates in insertion order for a REST response; the list starts empty and add appends
 * to it.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templates")
@XmlAccessorType(XmlAccessType.FIELD)
public class Templates {

    private List<Template> templates = new ArrayList<>();

    public void add(Template template) {
        templates.add(template);
    }

    public List<Template> getTemplates() {
        return templates;
    }
}
