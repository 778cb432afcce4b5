// Stand-in for Confluence's mail queue item: a message to one address, sent through the default mail server when
// the mail queue runs it.
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.SingleMailQueueItem;

public class ConfluenceMailQueueItem {
    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;
    private String fromAddress;
    private String fromName;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void send() throws MailException {
        new SingleMailQueueItem(new Email(to).setFrom(fromAddress).setFromName(fromName).setSubject(subject).setBody(body)
                .setMimeType(mimeType)).send();
    }

    @Override
    public String toString() {
        return "ConfluenceMailQueueItem[to=" + to + ", subject=" + subject + "]";
    }
}
