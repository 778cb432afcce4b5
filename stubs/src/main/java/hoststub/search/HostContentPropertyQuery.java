// The host's query for "content.property[key].path op value": the JSON content property of that key, read through
// the content property service, holds at that path (dot separated; any element of an array) a value that compares
// as asked (=, ~ containing, <, <=, >, >=; numbers as numbers, other values as text). Content without the property
// matches nothing.
package hoststub.search;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HostContentPropertyQuery implements SearchQuery {
    private static final ObjectMapper JSON = new ObjectMapper();

    public enum Operator {
        EQUALS, CONTAINS, LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS
    }

    private final ContentPropertyService contentPropertyService;
    private final String propertyKey;
    private final String path;
    private final Operator operator;
    private final List<String> values;

    public HostContentPropertyQuery(ContentPropertyService contentPropertyService, String propertyKey, String path,
                                    Operator operator, List<String> values) {
        this.contentPropertyService = contentPropertyService;
        this.propertyKey = propertyKey;
        this.path = path;
        this.operator = operator;
        this.values = new ArrayList<>(values);
    }

    @Override
    public String getKey() {
        return "contentProperty";
    }

    @Override
    public List<?> getParameters() {
        return values;
    }

    /**
     * This stub reads any content property of the given key straight from the content property
     * service and parses its JSON on each call, whereas Confluence only answers
     * content.property[key].path for properties declared in a content property index schema and
     * searches its index.
     */
    boolean matches(ContentEntityObject content) {
        JsonContentProperty property = contentPropertyService.find().withContentId(content.getContentId())
                .withPropertyKey(propertyKey).fetchOrNull();
        if (property == null || property.getValue() == null) {
            return false;
        }
        JsonNode node;
        try {
            node = JSON.readTree(property.getValue().getValue());
        } catch (IOException e) {
            return false;
        }
        List<JsonNode> found = new ArrayList<>();
        collect(node, path == null || path.isEmpty() ? new String[0] : path.split("\\."), 0, found);
        return found.stream().anyMatch(value -> values.stream().anyMatch(wanted -> compare(value, wanted)));
    }

    private static void collect(JsonNode node, String[] path, int index, List<JsonNode> found) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> collect(element, path, index, found));
        } else if (index == path.length) {
            found.add(node);
        } else if (node.isObject()) {
            collect(node.get(path[index]), path, index + 1, found);
        }
    }

    private boolean compare(JsonNode value, String wanted) {
        String text = value.asText();
        if (operator == Operator.CONTAINS) {
            return text.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
        }
        int comparison;
        if (value.isNumber()) {
            try {
                comparison = Double.compare(value.asDouble(), Double.parseDouble(wanted));
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            comparison = text.compareTo(wanted);
        }
        switch (operator) {
            case LESS_THAN:
                return comparison < 0;
            case LESS_THAN_OR_EQUALS:
                return comparison <= 0;
            case GREATER_THAN:
                return comparison > 0;
            case GREATER_THAN_OR_EQUALS:
                return comparison >= 0;
            default:
                return comparison == 0;
        }
    }
}
