package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of the document activity: what was acted on (the target page version), when (epoch
 * milliseconds) and what was done by whom (the action). Activities sort by their moment, oldest
 * first.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Activity implements Comparable<Activity> {

    private Target target;
    private long moment;
    private Action action;

    @Override
    public int compareTo(Activity other) {
        return Long.compare(moment, other.moment);
    }
}
