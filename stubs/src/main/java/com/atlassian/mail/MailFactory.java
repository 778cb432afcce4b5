// Stand-in for Atlassian mail's static access to the mail server manager the host set up.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {
    private static volatile MailServerManager serverManager;

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(MailServerManager manager) {
        serverManager = manager;
    }
}
