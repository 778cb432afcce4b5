/*
 * Scheduled job that finds pages whose read acknowledgement is past due, and marks each one still
 * pending as overdue and sends the overdue notification. It reads the list of overdue page ids in
 * one transaction, then handles each page in a transaction of its own. A ReadAckException on one
 * page is logged and the loop moves on, but any other exception ends the run with a failed
 * response. A thread-local flag in WorkflowAuthenticatedUserThreadLocal is raised for the whole
 * run and lowered in a finally block, so code called during the run can tell it is inside this
 * job. Cancellation is checked before each page.
 */
package com.brineren.confluence.readack.job;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean is registered under an explicit name, and runJob is the JobRunner entry point that the
 * scheduler calls.
 */
@Component ("overdueReadAckJob")
public class OverdueReadAckJob implements JobRunner
{

    private static final Logger log = LoggerFactory.getLogger(OverdueReadAckJob.class);

    private final TransactionTemplate transactionTemplate;
    private final ReadAckConfigManager readAckConfigManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final PageManager pageManager;

    public OverdueReadAckJob(@ComponentImport TransactionTemplate transactionTemplate,
                             ReadAckConfigManager readAckConfigManager,
                             ReadAckRecordAccessor readAckRecordAccessor,
                             @ComponentImport PageManager pageManager
    )
    {
        this.transactionTemplate = transactionTemplate;
        this.readAckConfigManager = readAckConfigManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.pageManager = pageManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("OverdueReadAckJob starting");
        }

        // The flag is set before any work and cleared in the finally block. This keeps it from
        // staying set for later work on the same thread when the job succeeds, aborts or throws.
        WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(true);
        try
        {
            // The instance is autowired through the plugin container before its collaborators are
            // used. The call sits inside the try, so a failure here returns a failed response.
            PluginContainerManager.autowireComponent(this);
            // Overdue page ids are read inside a transaction. An empty list skips the loop and
            // still reports success.
            List <Long> pageIds = transactionTemplate.execute(() -> readAckRecordAccessor.getOverduePages());
            if(pageIds.size()>0) {
                for (Long pageId : pageIds)
                {
                    // Cancellation is checked once per page, before that page's transaction
                    // starts. Pages already handled keep their changes, and the job returns
                    // aborted at the first page reached after the request.
                    if(!request.isCancellationRequested()) {
                        // Each page gets its own transaction, so work committed for earlier pages
                        // stays committed if a later page throws.
                        transactionTemplate.execute(() -> {
                            AbstractPage page = pageManager.getAbstractPage(pageId);
                            if (page != null)
                            {
                                try
                                {
                                    ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
                                    if (readAckConfig != null)
                                    {
                                        // Only a config whose status is still PENDING is changed,
                                        // and any other status is skipped.
                                        if (readAckConfig.status.equals(ReadAckStatusType.PageStatusType.PENDING))
                                        {
                                            // The page is marked overdue before anyone is
                                            // notified. If marking throws ReadAckException, the
                                            // notification is not sent.
                                            readAckConfigManager.setReadAckAsOverdue(page, readAckConfig);
                                            readAckConfigManager.sendNotificationOverdue(page);
                                        }
                                    }
                                    else
                                    {
                                        log.debug("Read Ack config for page " + pageId + " entry does not exist. Consider purging old ReadAck records.");
                                    }
                                }
                                catch (ReadAckException e)
                                {
                                    // Only the message is logged, without the stack trace, and the
                                    // loop continues with the next page.
                                    log.error(e.getMessage());
                                }
                            }
                            else
                            {
                                log.debug("Page " + pageId + " does not exist. Consider purging old ReadAck records");
                            }
                            // The callback has no useful result, so it returns null to satisfy the
                            // transaction callback's return type.
                            return null;
                        });
                    } else {
                        return JobRunnerResponse.aborted("Job cancelled."); 
                    }
                }
            }
            return JobRunnerResponse.success("Job finished successfully.");
        }
        catch (Exception e)
        {
            // This catches any other exception, including a RuntimeException thrown inside a
            // page's transaction. It ends the loop, and the job reports failure.
            log.error("Exception at OverdueReadAckJob", e);
            return JobRunnerResponse.failed("Job failed.");
        } finally {
            WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(false);
        }
    }
}
