/*
 * Groups two status enums, one for a user and one for a page, each mapping to a lowercase wire
 * string, plus JAXB adapters that convert to and from that string. toString gives the string, and
 * fromString looks it up in a map built once from values(). JSON through the Jackson annotations
 * and XML through the adapters therefore share one spelling.
 */
package com.brineren.confluence.readack.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public interface ReadAckStatusType {

    enum UserStatusType implements ReadAckStatusType {

        PENDING("pending"),

        ACKNOWLEDGED("acknowledged"),

        CLOSED("closed"),

        DELETED("deleted");


        private final String formatted;
        /**
         * Built when the enum class initializes, after the constants exist. Collectors.toMap
         * throws if two constants share a formatted string, so each string must be unique.
         */
        private final static Map<String, UserStatusType> FORMAT_MAP =
                Stream.of(values()).collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        UserStatusType(String formatted) {
            this.formatted = formatted;
        }

        /**
         * Annotated for both the com.fasterxml and org.codehaus Jackson APIs, so either mapper
         * writes ACKNOWLEDGED as "acknowledged".
         */
        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return this.formatted;
        }

        /**
         * The lookup is exact and case-sensitive: "closed" gives CLOSED, while "Closed", an
         * unknown value or null throws an IllegalArgumentException whose message is the input.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static UserStatusType fromString(String string) {
            return Optional.ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

    class UserStatusTypeAdapter extends XmlAdapter<String, UserStatusType> {
        @Override
        public String marshal(UserStatusType type) {
            return type.toString();
        }

        @Override
        public UserStatusType unmarshal(String val) {
            return UserStatusType.fromString(val);
        }
    }

    /**
     * Unlike UserStatusType, this enum does not implement ReadAckStatusType and carries only the
     * org.codehaus Jackson annotations.
     */
    enum PageStatusType {

        PENDING("pending"),

        ACKNOWLEDGED("acknowledged"),

        OVERDUE("overdue");

        private final String formatted;
        private final static Map<String, PageStatusType> FORMAT_MAP =
                Stream.of(values()).collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        PageStatusType(String formatted) {
            this.formatted = formatted;
        }

        @Override
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return this.formatted;
        }

        @org.codehaus.jackson.annotate.JsonCreator
        public static PageStatusType fromString(String string) {
           return Optional.ofNullable(FORMAT_MAP.get(string))
                   .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

    /**
     * Used by ReadAckConfig.status. unmarshal rejects any string other than pending, acknowledged
     * and overdue.
     */
    class PageStatusTypeAdapter extends XmlAdapter<String, PageStatusType> {
        @Override
        public String marshal(PageStatusType type) {
            return type.toString();
        }

        @Override
        public PageStatusType unmarshal(String val) {
            return PageStatusType.fromString(val);
        }
    }


}
