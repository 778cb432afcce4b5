/*
 * Carries a request to link a workflow, given by name, to a blueprint template identified by
 * blueprint key, template key and label. It only stores the four strings. The no-argument
 * constructor and the setters let a binder fill it from request data.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "blueprintWorkflowCommand")
@XmlAccessorType(XmlAccessType.FIELD)
public class BlueprintWorkflowCommand {

    private String workflow, blueprintKey, templateKey, label;

    public BlueprintWorkflowCommand() {
    }

    public BlueprintWorkflowCommand(String workflow, String blueprintKey, String templateKey, String label) {
        this.workflow = workflow;
        this.blueprintKey = blueprintKey;
        this.templateKey = templateKey;
        this.label = label;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public String getBlueprintKey() {
        return blueprintKey;
    }

    public void setBlueprintKey(String blueprintKey) {
        this.blueprintKey = blueprintKey;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
