/*
 * Wraps a REST Message in a user-facing exception. Both constructors pass the html to
 * WorkflowUserException's single-key constructor, which resolves it as a resource key, and store
 * the resolved text as the message html.
 */
package com.brineren.confluence.workflow;

import com.brineren.confluence.workflow.rest.model.Message;

public class WorkflowCustomMessageException extends WorkflowUserException {
    private final Message message;

    public WorkflowCustomMessageException(Message message) {
        super(message.html);
        this.message = message;
        this.message.html = getMessage();
    }

    public WorkflowCustomMessageException(Message.MessageType type, String title, String html, boolean closeable, Message.MessageCode code) {
        super(html);
        this.message = new Message(type.toString(), title, getMessage(), closeable, code);
    }

    public Message getCustomMessage() {
        return message;
    }
}
