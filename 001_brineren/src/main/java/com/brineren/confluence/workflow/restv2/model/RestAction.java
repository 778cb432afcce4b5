/*
 * Plain transfer object for an action, with public name and body fields bound directly by JAXB
 * field access.
 */
package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestAction {
    public String name;
    public String body;

    public RestAction(){}
    public RestAction(String name){
        this.name = name;
    }
}
