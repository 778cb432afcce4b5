// Stand-in for the host's mail server configuration: one default outgoing server whose sent mail lands in the
// host's outbox. The host runs its "mail" task queue (where queued mail waits) with a scheduled job, as Confluence
// does; a test may run the job on demand.
package hoststub.mail;

import com.atlassian.core.task.DefaultTaskQueue;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

import hoststub.scheduler.HostScheduler;

public class HostMailServerManager implements MailServerManager {
    public static final String MAIL_QUEUE = "mail";
    public static final JobId MAIL_QUEUE_JOB = JobId.of("mailQueueFlushJob");
    private static final long MAIL_QUEUE_INTERVAL_MILLIS = 60_000;

    private final HostOutbox outbox = new HostOutbox();
    private final SMTPMailServer server;

    /** @param defaultFrom the sender address of mail that names none */
    public HostMailServerManager(String defaultFrom) {
        this.server = new SMTPMailServer() {
            @Override
            public String getDefaultFrom() {
                return defaultFrom;
            }

            @Override
            public void send(Email email) {
                outbox.deliver(email);
            }
        };
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return server;
    }

    public HostOutbox getOutbox() {
        return outbox;
    }

    /** creates the host's "mail" queue and the scheduled job that sends what waits in it */
    public static void installMailQueue(MultiQueueTaskManager taskManager, HostScheduler scheduler) {
        taskManager.addTaskQueue(MAIL_QUEUE, new DefaultTaskQueue(MAIL_QUEUE));
        scheduler.register(MAIL_QUEUE_JOB, request -> {
            taskManager.getTaskQueue(MAIL_QUEUE).flush();
            return JobRunnerResponse.success(null);
        }, MAIL_QUEUE_INTERVAL_MILLIS);
    }
}
