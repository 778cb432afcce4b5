// The host's query for the CQL fields it answers itself (id, title, ancestor, parent, creator, ...): the document's
// field holds one of the values, optionally ignoring case.
package hoststub.search;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostFieldQuery implements SearchQuery {
    private final String fieldName;
    private final List<String> values;
    private final boolean ignoreCase;

    public HostFieldQuery(String fieldName, Collection<String> values, boolean ignoreCase) {
        this.fieldName = fieldName;
        this.values = new ArrayList<>(values);
        this.ignoreCase = ignoreCase;
    }

    @Override
    public String getKey() {
        return "hostField";
    }

    @Override
    public List<?> getParameters() {
        return values;
    }

    public String getFieldName() {
        return fieldName;
    }

    boolean matches(List<String> documentValues) {
        return documentValues.stream().anyMatch(value -> values.stream()
                .anyMatch(wanted -> ignoreCase ? wanted.equalsIgnoreCase(value) : wanted.equals(value)));
    }
}
