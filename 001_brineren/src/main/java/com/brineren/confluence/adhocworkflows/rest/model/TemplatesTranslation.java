/*
 * Collects translated templates in insertion order for a REST response; the list starts empty, and
 * add appends without checking for duplicates or null.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templatesTranslation")
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplatesTranslation {

    private List<TemplateTranslation> templates = new ArrayList<>();

    public void add(TemplateTranslation template) {
        templates.add(template);
    }

    public List<TemplateTranslation> getTemplates() {
        return templates;
    }
}
