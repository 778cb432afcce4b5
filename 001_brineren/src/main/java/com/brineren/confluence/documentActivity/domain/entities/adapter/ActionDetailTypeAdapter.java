/*
 * Converts ActionDetailType values to and from their XML string form for JAXB: reading parses with
 * ActionDetailType.fromString, and writing emits getValue().
 */
package com.brineren.confluence.documentActivity.domain.entities.adapter;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ActionDetailTypeAdapter extends XmlAdapter<String, ActionDetailType> {

    @Override
    public ActionDetailType unmarshal(String value) {
        return ActionDetailType.fromString(value);
    }

    @Override
    public String marshal(ActionDetailType value) {
        return value.getValue();
    }
}
