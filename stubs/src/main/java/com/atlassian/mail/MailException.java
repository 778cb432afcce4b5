// Stand-in for Atlassian mail's failure to send a message.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
