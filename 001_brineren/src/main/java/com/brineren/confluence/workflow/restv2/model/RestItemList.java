package com.brineren.confluence.workflow.restv2.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A list of names (users, groups, states, labels), written in markup as one comma separated value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestItemList {
    public List<String> items;

    public RestItemList() {
    }

    public RestItemList(List<String> items) {
        this.items = items == null ? null : new ArrayList<>(items);
    }

    /**
     * A list that may be negated: in markup its value starts with '!'.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Negated extends RestItemList {
        public Boolean negate;

        public Negated() {
        }

        public Negated(List<String> items, Boolean negate) {
            super(items);
            this.negate = negate;
        }
    }
}
