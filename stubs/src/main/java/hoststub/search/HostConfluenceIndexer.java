// Stand-in for Confluence's search indexer. The host keeps no search index, it searches its content directly, so
// re-indexing only logs the content.
package hoststub.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostConfluenceIndexer implements ConfluenceIndexer {
    private static final Logger log = LoggerFactory.getLogger(HostConfluenceIndexer.class);

    @Override
    public void reIndex(ContentEntityObject content) {
        if (content != null) {
            log.debug("re-indexed {}", content);
        }
    }
}
