// Stand-in for the ServiceRocket analytics job: sends the queued events of the plugins whose analytics are on. The
// host has no analytics server: each event is logged.
package com.servicerocket.analytics.confluence.cron;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.servicerocket.analytics.confluence.AnalyticsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;

public class SendAnalyticsJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(SendAnalyticsJob.class);

    private final AnalyticsQueueService analyticsQueueService;
    private final AnalyticsService analyticsService;

    public SendAnalyticsJob(AnalyticsQueueService analyticsQueueService, AnalyticsService analyticsService) {
        this.analyticsQueueService = analyticsQueueService;
        this.analyticsService = analyticsService;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        List<Map<String, Object>> events = analyticsQueueService.takeAll();
        for (Map<String, Object> event : events) {
            log.info("analytics event (not sent, the host has no analytics server): {}", event);
        }
        return JobRunnerResponse.success(events.size() + " analytics events");
    }
}
