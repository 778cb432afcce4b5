// Stand-in for Confluence's watch record: a user (the receiver) watching a page, blog post or space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver;

    public Notification(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }
}
