// The host's job-config module loader: each <job-config key="..."><job key="BEAN"/><schedule repeat-interval="MS"/>
// </job-config> of the plugin descriptor registers the plugin's JobRunner bean of that name with the host
// scheduler under the job-config key. A schedule given only as a cron expression is registered to run on demand.
package hoststub.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobId;

import hoststub.plugin.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public final class JobConfigModules {
    private static final Logger log = LoggerFactory.getLogger(JobConfigModules.class);

    private JobConfigModules() {
    }

    public static void register(PluginDescriptor descriptor, ApplicationContext pluginContext, HostScheduler scheduler) {
        List<String> keys = new ArrayList<>();
        for (Element module : descriptor.getModules("job-config")) {
            String key = module.getAttribute("key");
            Element job = PluginDescriptor.child(module, "job");
            Element schedule = PluginDescriptor.child(module, "schedule");
            if (job == null) {
                throw new IllegalStateException("job-config " + key + " names no job");
            }
            JobRunner runner = pluginContext.getBean(job.getAttribute("key"), JobRunner.class);
            long interval = 0;
            if (schedule != null && !schedule.getAttribute("repeat-interval").isEmpty()) {
                interval = Long.parseLong(schedule.getAttribute("repeat-interval").trim());
            } else {
                log.warn("job-config {} has no repeat-interval: it runs on demand only", key);
            }
            scheduler.register(JobId.of(key), runner, interval);
            keys.add(key);
        }
        log.info("job configs: {}", keys);
    }
}
