/*
 * Pairs a top-level activity type with a finer subtype, both enums that serialize as their short
 * strings. Jackson and JAXB write each constant's value field through @JsonValue and @XmlValue,
 * and the two fields of this class are mapped through the named XmlJavaTypeAdapter classes.
 * Nothing here ties a subtype to its type, so any pair can be built; the groups of subtypes follow
 * their name prefixes only.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionSubtypeAdapter;
import com.brineren.confluence.documentActivity.domain.entities.adapter.ActionTypeAdapter;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ActionType {

    @XmlJavaTypeAdapter(ActionTypeAdapter.class)
    public Type type;
    @XmlJavaTypeAdapter(ActionSubtypeAdapter.class)
    public Subtype subtype;

    public static enum Type {
        PAGE("page"),
        COMMENT("comment"),
        APPROVAL("approval"),
        STATE("state"),
        /**
         * READ_CONFIRMATION is written as readack, not as its constant name.
         */
        READ_CONFIRMATION("readack"),
        TASK("task");

        /**
         * Matches on the string form, so fromString("readack") gives READ_CONFIRMATION, and an
         * unknown string or null gives null, which callers must handle.
         */
        public static Type fromString(String value)
        {
            for(Type candidate : values())
            {
                if(candidate.toString().equals(value))
                    return candidate;
            }
            return null;
        }

        @JsonValue
        @XmlValue
        private final String value;

        @Override
        public String toString() {
            return this.value;
        }

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static enum Subtype {
        PAGE_CREATED("pageCreated"),
        PAGE_UPDATED("pageUpdated"),

        /**
         * State subtypes use short strings without a prefix, e.g. STATE_OVERRIDE is override,
         * while most other groups repeat their group name.
         */
        STATE_OVERRIDE("override"),
        STATE_INIT("init"),
        STATE_TRANSITION("transition"),
        STATE_EXPIRED("expired"),
        STATE_EXPIRY_UPDATE("expiryUpdate"),
        STATE_EXPIRY_REMOVED("expiryRemoved"),
        STATE_CLOSED("closed"),

        READACK_COMPLETED("readackCompleted"),

        APPROVAL_UNASSIGNED("approvalUnassigned"),
        APPROVAL_ASSIGNED("approvalAssigned"),
        APPROVAL_REJECTED("approvalRejected"),
        APPROVAL_APPROVED("approvalApproved"),
        APPROVAL_FULLY_APPROVED("approvalFullyApproved"),
        APPROVAL_FULLY_REJECTED("approvalFullyRejected"),

        TASK_UNASSIGNMENT("taskUnassignment"),
        TASK_ASSIGNMENT("taskAssignment"),
        TASK_CREATION("taskCreation"),
        TASK_UPDATE("taskUpdate"),
        TASK_DELETION("taskDeletion"),
        TASK_COMPLETION("taskCompletion"),
        /**
         * TASK_DUE_DATE shares the string taskDueDate with ActionDetailType.TASK_DUE_DATE, but
         * each enum looks up its own constants.
         */
        TASK_DUE_DATE("taskDueDate"),
        TASK_DUE_DATE_DELETED("taskDueDateRemoved"),
        TASK_DUE_DATE_EXPIRED("taskDueDateExpired");

        /**
         * Same string match as Type.fromString: fromString("taskDueDateRemoved") gives
         * TASK_DUE_DATE_DELETED, and anything unmatched gives null.
         */
        public static Subtype fromString(String value)
        {
            for(Subtype candidate : values())
            {
                if(candidate.toString().equals(value))
                    return candidate;
            }
            return null;
        }

        @JsonValue
        @XmlValue
        private final String value;

        @Override
        public String toString() {
            return this.value;
        }

        private Subtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
