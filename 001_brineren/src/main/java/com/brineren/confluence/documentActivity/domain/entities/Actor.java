package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who did an action, or who took part in it. The id is the user key, or the app's own id (for
 * example "com.brineren.workflow") when the workflow acted by itself; the name is the user name, or
 * "com.brineren.anonymous" when no user is known. Built by ActorUtils.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Actor {
    private String id;
    private String name;
}
