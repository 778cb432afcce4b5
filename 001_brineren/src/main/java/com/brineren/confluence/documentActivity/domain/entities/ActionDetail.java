package com.brineren.confluence.documentActivity.domain.entities;

import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionDetailTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One detail of an action: a typed value (state name, approval name, comment, assigned user key…),
 * an optional key that groups details, and the users the detail is about (for example the user an
 * approval was assigned to).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ActionDetail {

    private String value;
    @XmlJavaTypeAdapter(ActionDetailTypeAdapter.class)
    private ActionDetailType type;
    private String key;
    private List<Actor> participants;

    public ActionDetail(String value, ActionDetailType type, String key) {
        this(value, type, key, (List<Actor>) null);
    }

    /**
     * A null participant leaves the participants null.
     */
    public ActionDetail(String value, ActionDetailType type, String key, Actor participant) {
        this(value, type, key, (List<Actor>) null);
        if (participant != null) {
            this.participants = new ArrayList<>();
            this.participants.add(participant);
        }
    }
}
