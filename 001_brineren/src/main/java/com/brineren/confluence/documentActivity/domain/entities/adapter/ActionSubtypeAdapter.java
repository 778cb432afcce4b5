/*
 * Converts ActionType.Subtype values to and from their XML string form for JAXB: reading parses
 * with Subtype.fromString, and writing emits getValue().
 */
package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ActionSubtypeAdapter extends XmlAdapter<String, ActionType.Subtype> {

    @Override
    public ActionType.Subtype unmarshal(String value) {
        return ActionType.Subtype.fromString(value);
    }

    @Override
    public String marshal(ActionType.Subtype value) {
        return value.getValue();
    }
}
