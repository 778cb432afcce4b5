// Stand-in for Confluence's search indexer. The host keeps no search index, it searches its content directly, so
// re-indexing only records when each content was last re-indexed (for tests and the log).
package hoststub.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostConfluenceIndexer implements ConfluenceIndexer {
    private static final Logger log = LoggerFactory.getLogger(HostConfluenceIndexer.class);

    private final Map<Long, Date> lastReIndexed = new ConcurrentHashMap<>();

    @Override
    public void reIndex(ContentEntityObject content) {
        if (content != null) {
            lastReIndexed.put(content.getLatestVersion().getId(), new Date());
            log.debug("re-indexed {}", content);
        }
    }

    /** when the content was last re-indexed, or null */
    public Date getLastReIndexed(long contentId) {
        return lastReIndexed.get(contentId);
    }
}
