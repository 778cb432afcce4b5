/*
 * Holds an activity's details as a plain list, adding lookup by detail type and shortcuts that
 * build an ActionDetail and append it in one call.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ActionDetails extends ArrayList<ActionDetail> {

    /**
     * Returns the first detail of the given type, so with duplicates the earliest added wins; when
     * none matches it returns a new ActionDetail instead of null, so getDetailValue and
     * getDetailParticipants can chain without a null check.
     */
    public ActionDetail getDetail(ActionDetailType type) {
        return this.stream().filter(detail -> detail.getType().equals(type)).findFirst().orElse(new ActionDetail());
    }

    public String getDetailValue(ActionDetailType type) {
        return this.getDetail(type).getValue();
    }

    public List<Actor> getDetailParticipants(ActionDetailType type) {
        return this.getDetail(type).getParticipants();
    }

    public void addDetail(ActionDetailType type, String value) {
        addDetail(type, value, null);
    }

    public void addDetail(ActionDetailType type, String value, String key) {
        ActionDetail detail = new ActionDetail(value, type, key);
        add(detail);
    }

    public void addDetail(ActionDetailType type, String value, String key, Actor actor) {
        ActionDetail detail = new ActionDetail(value, type, key, actor);
        add(detail);
    }

    public void addDetail(ActionDetailType type, String value, String key, List<Actor> actors) {
        ActionDetail detail = new ActionDetail(value, type, key, actors);
        add(detail);
    }
}
