// Stand-in for Atlassian mail's outgoing mail server.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
    /** the sender address of mail that names none */
    String getDefaultFrom();

    void send(Email email) throws MailException;
}
