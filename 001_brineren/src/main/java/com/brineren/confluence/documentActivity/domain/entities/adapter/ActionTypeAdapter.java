/*
 * Converts ActionType.Type values to and from their XML string form for JAXB: reading parses with
 * Type.fromString, and writing emits getValue().
 */
package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ActionTypeAdapter extends XmlAdapter<String, ActionType.Type> {

    @Override
    public ActionType.Type unmarshal(String value) {
        return ActionType.Type.fromString(value);
    }

    @Override
    public String marshal(ActionType.Type value) {
        return value.getValue();
    }
}
