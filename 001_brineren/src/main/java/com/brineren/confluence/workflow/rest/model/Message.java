package com.brineren.confluence.workflow.rest.model;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message shown with a page's workflow status, e.g. an error of the REST call that returns the
 * status. Bound by field; html is the message body as HTML.
 */
@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
public class Message {

    /**
     * The kind of message, which picks how it is shown. The type is kept as the lower-case name
     * (e.g. "warning"), as {@link #toString()} gives it.
     */
    public enum MessageType {
        INFO, SUCCESS, WARNING, ERROR;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What a message is about, so a client can tell messages apart without reading their text.
     */
    public enum MessageCode {
        /**
         * The page's recorded state is not a state of its workflow (it was renamed or removed).
         */
        INVALID_STATE
    }

    public String type;
    public String title;
    public String html;
    public boolean closeable;
    public MessageCode code;

    /**
     * JAXB and Jackson need this constructor to create the object before filling its fields.
     */
    public Message() {
    }

    public Message(String type, String title, String html, boolean closeable, MessageCode code) {
        this.type = type;
        this.title = title;
        this.html = html;
        this.closeable = closeable;
        this.code = code;
    }

    @Override
    public String toString() {
        return "Message{" + type + ", " + code + ": " + html + "}";
    }
}
