/*
 * Adds a translated name and description to a template built from a workflow.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Workflow;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templateTranslation")
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateTranslation extends Template {

    private String nameTranslation;
    private String descriptionTranslation;

    public TemplateTranslation(Workflow template,  String htmlDescription, List<Workflow.State> workflowStates, String nameTranslation, String descriptionTranslation) {
        // The base template takes the workflow's own name and description; the translated versions
        // are kept beside them, not in their place.
        super(template.getName(), template.getDescription(), htmlDescription, workflowStates);
        this.nameTranslation = nameTranslation;
        this.descriptionTranslation = descriptionTranslation;
    }

    public String getNameTranslation() {
        return nameTranslation;
    }

    public String getDescriptionTranslation() {
        return descriptionTranslation;
    }
}
