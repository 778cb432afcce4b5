// Stand-in for Atlassian mail's queue item for one prepared e-mail: sent through the default mail server when the
// mail queue runs it.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;

public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws MailException {
        SMTPMailServer server = MailFactory.getServerManager() == null ? null : MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (server == null) {
            throw new MailException("no mail server to send " + email);
        }
        if (email.getFrom() == null || email.getFrom().isEmpty()) {
            email.setFrom(server.getDefaultFrom());
        }
        server.send(email);
    }

    @Override
    public String toString() {
        return "SingleMailQueueItem[" + email + "]";
    }
}
