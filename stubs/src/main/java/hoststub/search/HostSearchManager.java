// Stand-in for Confluence's v2 search manager. The host keeps no index: each search builds, for every current page
// and blog post the user may view, the document an index would hold (the host's own fields and those the plugin's
// index extractors add) and keeps the documents the query matches, in the order of the sort. A query the plugin
// defines matches a document when the index field named by its key holds one of its parameters.
package hoststub.search;

import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Each search scans every space and tests each content against the query in memory, so a change
 * shows in results at once, unlike Confluence, whose search reads an index that is updated after
 * content changes.
 */
public class HostSearchManager implements SearchManager {
    private static final Logger log = LoggerFactory.getLogger(HostSearchManager.class);

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final HostConfluenceIndexer indexer;

    public HostSearchManager(SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager,
                             HostConfluenceIndexer indexer) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.indexer = indexer;
    }

    @Override
    public SearchResults search(ISearch search) {
        List<Document> documents = find(search.getQuery(), search.getSort() == null ? List.of() : List.of(search.getSort()));
        List<SearchResult> results = slice(documents, search.getStartOffset(), search.getLimit()).stream()
                .map(document -> new SearchResult(new ContentHandle(document.content), document.content.getTitle(),
                        ((AbstractPage) document.content).getSpaceKey()))
                .collect(Collectors.toList());
        return new SearchResults(results, documents.size());
    }

    /**
     * The documents of the current content the user may view that match the query (all of them for a null query),
     * ordered by the sorts (by id when there are none).
     */
    List<Document> find(SearchQuery query, List<SearchSort> sorts) {
        List<Document> documents = new ArrayList<>();
        for (Space space : spaceManager.getAllSpaces()) {
            List<AbstractPage> contents = new ArrayList<>(pageManager.getPages(space, true));
            contents.addAll(pageManager.getBlogPosts(space, true));
            for (AbstractPage content : contents) {
                if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content)) {
                    continue;
                }
                Document document = document(content);
                if (query == null || matches(query, document)) {
                    documents.add(document);
                }
            }
        }
        // With no sort the results come in id order; unlike Confluence, whose index ranks unsorted
        // results by relevance score, no score is computed here.
        Comparator<Document> order = Comparator.comparingLong(document -> document.content.getId());
        for (int i = sorts.size() - 1; i >= 0; i--) {
            order = comparator(sorts.get(i)).thenComparing(order);
        }
        documents.sort(order);
        return documents;
    }

    static <T> List<T> slice(List<T> all, int start, int limit) {
        int from = Math.min(Math.max(0, start), all.size());
        int to = limit <= 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    /**
     * The document an index would hold for the content: the host's fields, then the fields of the plugin's index
     * extractors.
     */
    private Document document(AbstractPage content) {
        Document document = new Document(content);
        document.add("id", String.valueOf(content.getId()));
        document.add("type", content.getType());
        document.add("spacekey", content.getSpaceKey());
        document.add("title", content.getTitle());
        document.add("text", content.getTitle() + " " + (content.getBodyAsString() == null ? "" : content.getBodyAsString()));
        for (Label label : content.getLabels()) {
            document.add("label", label.getName());
        }
        if (content instanceof Page) {
            Page parent = ((Page) content).getParent();
            if (parent != null) {
                document.add("parentId", String.valueOf(parent.getId()));
            }
            for (; parent != null; parent = parent.getParent()) {
                document.add("ancestorIds", String.valueOf(parent.getId()));
            }
        }
        if (content.getCreator() != null) {
            document.add("creator", content.getCreator().getKey().getStringValue());
        }
        if (content.getLastModifier() != null) {
            document.add("contributor", content.getLastModifier().getKey().getStringValue());
        }
        if (content.getCreationDate() != null) {
            document.add("created", String.valueOf(content.getCreationDate().getTime()));
        }
        if (content.getLastModificationDate() != null) {
            document.add("lastmodified", String.valueOf(content.getLastModificationDate().getTime()));
        }
        for (Extractor2 extractor : indexer.getExtractors()) {
            try {
                for (FieldDescriptor field : extractor.extractFields(content)) {
                    document.add(field.getName(), field.getValue());
                }
            } catch (RuntimeException e) {
                log.warn("index extractor {} failed on {}", extractor.getClass().getName(), content, e);
            }
        }
        return document;
    }

    boolean matches(SearchQuery query, Document document) {
        if (query instanceof BooleanQuery) {
            BooleanQuery bool = (BooleanQuery) query;
            return bool.getMustQueries().stream().allMatch(q -> matches(q, document))
                    && (bool.getShouldQueries().isEmpty() || bool.getShouldQueries().stream().anyMatch(q -> matches(q, document)))
                    && bool.getMustNotQueries().stream().noneMatch(q -> matches(q, document));
        }
        if (query instanceof InSpaceQuery) {
            return ((InSpaceQuery) query).getSpaceKeys().contains(document.first("spacekey"));
        }
        if (query instanceof LabelQuery) {
            return document.values("label").contains(((LabelQuery) query).getLabel().getName());
        }
        if (query instanceof ContentTypeQuery) {
            return ((ContentTypeQuery) query).getContentTypes().stream().map(ContentTypeEnum::getRepresentation)
                    .anyMatch(type -> type.equals(document.first("type")));
        }
        if (query instanceof TextFieldQuery) {
            return matchesText((TextFieldQuery) query, document);
        }
        if (query instanceof DateRangeQuery) {
            return matchesDateRange((DateRangeQuery) query, document);
        }
        if (query instanceof HostContentPropertyQuery) {
            return ((HostContentPropertyQuery) query).matches(document.content);
        }
        if (query instanceof HostFieldQuery) {
            return ((HostFieldQuery) query).matches(document.values(((HostFieldQuery) query).getFieldName()));
        }
        // a query the plugin defines: the field named by its key holds one of its values
        List<String> values = document.values(query.getKey());
        // A query type not handled above is matched on its key and parameters alone, so this stub
        // never throws for an unknown query.
        return query.getParameters().stream().map(String::valueOf).anyMatch(values::contains);
    }

    /**
     * Text is split into lowercase runs of letters and digits and compared as whole words, with a
     * trailing * as a prefix wildcard. None of the stemming done by Confluence's index analyzers
     * takes place, so "pages" does not find "page".
     */
    private boolean matchesText(TextFieldQuery query, Document document) {
        List<String> words = document.values(query.getFieldName()).stream()
                .flatMap(value -> Arrays.stream(value.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")))
                .filter(word -> !word.isEmpty()).collect(Collectors.toList());
        List<String> terms = Arrays.stream(query.getRawQuery().toLowerCase(Locale.ROOT).trim().split("\\s+"))
                .filter(term -> !term.isEmpty()).collect(Collectors.toList());
        Predicate<String> found = term -> term.endsWith("*")
                ? words.stream().anyMatch(word -> word.startsWith(term.substring(0, term.length() - 1)))
                : words.contains(term.replaceAll("[^\\p{L}\\p{N}]", ""));
        if (terms.isEmpty()) {
            return false;
        }
        return query.getOperator() == BooleanOperator.OR ? terms.stream().anyMatch(found) : terms.stream().allMatch(found);
    }

    private boolean matchesDateRange(DateRangeQuery query, Document document) {
        for (String value : document.values(query.getFieldName())) {
            long time;
            try {
                time = Long.parseLong(value);
            } catch (NumberFormatException e) {
                continue;
            }
            boolean afterFrom = query.getFrom() == null || (query.isIncludeFrom() ? time >= query.getFrom().getTime() : time > query.getFrom().getTime());
            boolean beforeTo = query.getTo() == null || (query.isIncludeTo() ? time <= query.getTo().getTime() : time < query.getTo().getTime());
            if (afterFrom && beforeTo) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders by the first value of the sort's field (documents without one last), as numbers for numeric types.
     */
    private Comparator<Document> comparator(SearchSort sort) {
        if (!(sort instanceof FieldSort)) {
            // A sort that is not a FieldSort, such as a relevance sort, leaves the order unchanged
            // here.
            return (a, b) -> 0;
        }
        FieldSort fieldSort = (FieldSort) sort;
        boolean numeric = fieldSort.getType() != SearchSort.Type.STRING;
        Comparator<String> values = numeric
                ? Comparator.comparingDouble(HostSearchManager::number)
                : String.CASE_INSENSITIVE_ORDER;
        if (fieldSort.getOrder() == SearchSort.Order.DESCENDING) {
            values = values.reversed();
        }
        return Comparator.comparing((Document document) -> document.first(fieldSort.getFieldName()), Comparator.nullsLast(values));
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** the fields an index would hold for one content */
    static final class Document {
        final ContentEntityObject content;
        private final Map<String, List<String>> fields = new LinkedHashMap<>();

        Document(ContentEntityObject content) {
            this.content = content;
        }

        void add(String name, String value) {
            if (name != null && value != null) {
                fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }

        List<String> values(String name) {
            return fields.getOrDefault(name, List.of());
        }

        String first(String name) {
            List<String> values = values(name);
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /** a handle to a content of the page manager */
    private static final class ContentHandle implements Handle {
        private final String className;
        private final long id;

        ContentHandle(ContentEntityObject content) {
            this.className = content.getClass().getName();
            this.id = content.getId();
        }

        @Override
        public String getClassName() {
            return className;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ContentHandle && ((ContentHandle) o).id == id && Objects.equals(((ContentHandle) o).className, className);
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            return className + "-" + id;
        }
    }
}
