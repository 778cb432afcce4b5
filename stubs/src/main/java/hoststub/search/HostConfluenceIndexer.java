// Stand-in for Confluence's search indexer. The host keeps no search index, it searches its content directly, so
// re-indexing runs the plugin's index extractor modules on the content (by ascending priority, see
// IndexExtractorModules) and logs it.
package hoststub.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class HostConfluenceIndexer implements ConfluenceIndexer {
    private static final Logger log = LoggerFactory.getLogger(HostConfluenceIndexer.class);

    private volatile List<Extractor2> extractors = new ArrayList<>();

    /** the extractors run on each indexed content, in order (the host's search reads their fields too) */
    public List<Extractor2> getExtractors() {
        return extractors;
    }

    /** the extractors run on each indexed content, in this order */
    public void setExtractors(List<Extractor2> extractors) {
        this.extractors = new ArrayList<>(extractors);
    }

    @Override
    public void reIndex(ContentEntityObject content) {
        if (content != null) {
            for (Extractor2 extractor : extractors) {
                extractor.extractText(content);
                extractor.extractFields(content);
            }
            log.debug("re-indexed {}", content);
        }
    }
}
