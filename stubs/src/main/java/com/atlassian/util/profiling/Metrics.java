// Stand-in for Atlassian profiling's metrics, which the ActiveObjects library (net.java.ao.EntityManager) times its
// database calls with: a timer named with tags, whose elapsed time is logged at debug level when it is closed.
package com.atlassian.util.profiling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Metrics {
    private static final Logger log = LoggerFactory.getLogger(Metrics.class);

    private Metrics() {
    }

    public static Builder metric(String name) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String name;
        private final Map<String, String> tags = new LinkedHashMap<>();
        private boolean analytics;
        private String invokerPluginKey;

        private Builder(String name) {
            this.name = name;
        }

        public Builder tag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public Builder withAnalytics() {
            analytics = true;
            return this;
        }

        public Builder invokerPluginKey(String pluginKey) {
            invokerPluginKey = pluginKey;
            return this;
        }

        public Ticker startTimer() {
            long start = System.nanoTime();
            return () -> {
                if (log.isDebugEnabled()) {
                    log.debug("{} {} (plugin {}, analytics {}): {} µs", name, tags, invokerPluginKey, analytics,
                            (System.nanoTime() - start) / 1000);
                }
            };
        }
    }
}
