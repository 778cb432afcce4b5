// Stand-in for Atlassian mail's mail server manager: the configured outgoing (SMTP) server.
package com.atlassian.mail.server;

public interface MailServerManager {
    /** the default outgoing mail server, or null when none is configured */
    SMTPMailServer getDefaultSMTPMailServer();
}
