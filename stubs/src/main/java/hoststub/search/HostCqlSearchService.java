// Stand-in for Confluence's CQL search service. It parses the CQL (AND, OR, NOT, parentheses, =, !=, ~, !~, <, <=,
// >, >=, IN, NOT IN, ORDER BY; quoted or bare values; the functions currentUser(), now("-1d"), startOfDay(),
// endOfDay()) and runs it through the host's search (HostSearchManager) for the current user. The host answers the
// fields type, space (space.key), label, id, title, text, ancestor, parent, creator, contributor, created,
// lastmodified and content.property[key].path itself; every other field must be a plugin's CQL field module, whose
// handler turns the clause into a v2 search query. A query the host cannot read is a BadRequestException.
package hoststub.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.History;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.PageResponseImpl;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.EnrichableMap;
import com.atlassian.confluence.api.model.search.ContentSearchResult;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.api.model.web.Icon;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.querylang.exceptions.QueryException;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.DateTimeFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.FieldHandler;
import com.atlassian.querylang.fields.expressiondata.DateExpressionData;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class HostCqlSearchService implements CQLSearchService {
    private static final int DEFAULT_LIMIT = 25;

    private final HostSearchManager searchManager;
    private final UserAccessor userAccessor;
    private final ContentPropertyService contentPropertyService;
    private volatile Map<String, FieldHandler> fieldHandlers = new LinkedHashMap<>();

    public HostCqlSearchService(HostSearchManager searchManager, UserAccessor userAccessor, ContentPropertyService contentPropertyService) {
        this.searchManager = searchManager;
        this.userAccessor = userAccessor;
        this.contentPropertyService = contentPropertyService;
    }

    /** the plugin's CQL fields by name (see CqlFieldModules) */
    public void setFieldHandlers(Map<String, FieldHandler> fieldHandlers) {
        Map<String, FieldHandler> byName = new LinkedHashMap<>();
        fieldHandlers.forEach((name, handler) -> byName.put(name.toLowerCase(Locale.ROOT), handler));
        this.fieldHandlers = byName;
    }

    /**
     * The searchOptions argument is ignored here and every result gets an empty excerpt, whereas
     * Confluence's service applies the options, such as the excerpt strategy, to its results.
     */
    @Override
    public SearchPageResponse<SearchResult> search(String cql, SearchOptions searchOptions, PageRequest pageRequest, Expansion... expansions) {
        PageRequest request = effective(pageRequest);
        List<HostSearchManager.Document> found = run(cql);
        Expansions expand = new Expansions(expansions == null ? new Expansion[0] : expansions);
        List<SearchResult> results = HostSearchManager.slice(found, request.getStart(), request.getLimit()).stream()
                .map(document -> (AbstractPage) document.content)
                .map(page -> new ContentSearchResult(toContent(page, expand), "", page.getUrlPath(), "content-type-" + page.getType(),
                        toDateTime(page.getLastModificationDate())))
                .collect(Collectors.toList());
        return new SearchPageResponse<>(results, request, found.size(), cql);
    }

    @Override
    public PageResponse<Content> searchContent(String cql, PageRequest pageRequest, Expansion... expansions) {
        PageRequest request = effective(pageRequest);
        List<HostSearchManager.Document> found = run(cql);
        Expansions expand = new Expansions(expansions == null ? new Expansion[0] : expansions);
        List<Content> results = HostSearchManager.slice(found, request.getStart(), request.getLimit()).stream()
                .map(document -> toContent((AbstractPage) document.content, expand))
                .collect(Collectors.toList());
        return new PageResponseImpl<>(results, request.getStart() + results.size() < found.size());
    }

    private static PageRequest effective(PageRequest pageRequest) {
        if (pageRequest == null) {
            return new SimplePageRequest(0, DEFAULT_LIMIT);
        }
        return new SimplePageRequest(Math.max(0, pageRequest.getStart()), pageRequest.getLimit() <= 0 ? DEFAULT_LIMIT : pageRequest.getLimit());
    }

    private List<HostSearchManager.Document> run(String cql) {
        if (cql == null || cql.trim().isEmpty()) {
            throw new BadRequestException("a CQL query is required");
        }
        Parser parser;
        try {
            parser = new Parser(cql);
            parser.parse();
        } catch (QueryException e) {
            throw new BadRequestException("could not parse the CQL '" + cql + "': " + e.getMessage(), e);
        }
        return searchManager.find(parser.query, parser.sorts);
    }

    /**
     * The API model of the page: id, title, type, space, history and, for the expansions metadata.properties.KEY, the
     * JSON content properties of those keys that exist.
     */
    private Content toContent(AbstractPage page, Expansions expansions) {
        Content.ContentBuilder builder = Content.builder()
                .id(page.getContentId())
                .title(page.getTitle())
                .type(ContentType.valueOf(page.getType()))
                .space(com.atlassian.confluence.api.model.content.Space.builder().key(page.getSpaceKey())
                        .name(page.getSpace() == null ? null : page.getSpace().getName()).build())
                .history(History.builder()
                        .createdBy(toPerson(page.getCreator()))
                        .createdAt(toDateTime(page.getCreationDate()))
                        .lastUpdated(Version.builder().number(page.getVersion()).by(toPerson(page.getLastModifier()))
                                .when(toDateTime(page.getLastModificationDate())).build())
                        .build());
        Expansions metadata = expansions.getSubExpansions("metadata");
        if (metadata.canExpand("properties")) {
            Map<String, JsonContentProperty> properties = new LinkedHashMap<>();
            for (Expansion key : metadata.getSubExpansions("properties").toArray()) {
                JsonContentProperty property = contentPropertyService.find().withContentId(page.getContentId())
                        .withPropertyKey(key.getPropertyName()).fetchOrNull();
                if (property != null) {
                    properties.put(key.getPropertyName(), property);
                }
            }
            builder.metadata(Collections.singletonMap("properties", new EnrichableMap<>(properties)));
        }
        return builder.build();
    }

    private Person toPerson(ConfluenceUser user) {
        if (user == null) {
            return new Person(null, null, "Anonymous", new Icon("/images/icons/profilepics/anonymous.svg"));
        }
        return new Person(user.getName(), user.getKey(), user.getFullName(),
                new Icon(userAccessor.getUserProfilePicture(user).getUriReference()));
    }

    private static OffsetDateTime toDateTime(Date date) {
        return date == null ? null : OffsetDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** a value of a clause: its text, and the date it stands for when it is one */
    private static final class Value {
        final String text;
        final Date date;
        final boolean wholeDay;

        Value(String text, Date date, boolean wholeDay) {
            this.text = text;
            this.date = date;
            this.wholeDay = wholeDay;
        }
    }

    private final class Parser {
        private final List<String[]> tokens = new ArrayList<>();
        private int position;
        private SearchQuery query;
        private final List<SearchSort> sorts = new ArrayList<>();

        Parser(String cql) {
            tokenize(cql);
        }

        private void tokenize(String cql) {
            int i = 0;
            while (i < cql.length()) {
                char c = cql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"' || c == '\'') {
                    StringBuilder text = new StringBuilder();
                    int j = i + 1;
                    while (j < cql.length() && cql.charAt(j) != c) {
                        if (cql.charAt(j) == '\\' && j + 1 < cql.length()) {
                            j++;
                        }
                        text.append(cql.charAt(j++));
                    }
                    if (j >= cql.length()) {
                        throw new QueryException("unterminated string");
                    }
                    tokens.add(new String[]{"string", text.toString()});
                    i = j + 1;
                } else if ("()[],".indexOf(c) >= 0) {
                    tokens.add(new String[]{String.valueOf(c), String.valueOf(c)});
                    i++;
                } else if ("=!~<>".indexOf(c) >= 0) {
                    String op = i + 1 < cql.length() && cql.charAt(i + 1) == '=' || c == '!' && i + 1 < cql.length() && cql.charAt(i + 1) == '~'
                            ? cql.substring(i, i + 2) : String.valueOf(c);
                    if (op.equals("!")) {
                        throw new QueryException("unknown operator !");
                    }
                    tokens.add(new String[]{"op", op});
                    i += op.length();
                } else {
                    int j = i;
                    while (j < cql.length() && !Character.isWhitespace(cql.charAt(j)) && "\"'()[],=!~<>".indexOf(cql.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(new String[]{"word", cql.substring(i, j)});
                    i = j;
                }
            }
            tokens.add(new String[]{"end", ""});
        }

        private String[] peek() {
            return tokens.get(position);
        }

        private String[] next() {
            return tokens.get(position++);
        }

        private boolean isKeyword(String keyword) {
            return peek()[0].equals("word") && peek()[1].equalsIgnoreCase(keyword);
        }

        private void expect(String kind) {
            if (!next()[0].equals(kind)) {
                throw new QueryException("expected " + kind + " at token " + position);
            }
        }

        void parse() {
            if (!isKeyword("order")) {
                query = or();
            }
            if (isKeyword("order")) {
                next();
                if (!isKeyword("by")) {
                    throw new QueryException("expected BY after ORDER");
                }
                next();
                do {
                    sorts.add(sort(next()[1]));
                } while (peek()[0].equals(",") && next() != null);
            }
            if (!peek()[0].equals("end")) {
                throw new QueryException("unexpected '" + peek()[1] + "'");
            }
        }

        private SearchSort sort(String field) {
            OrderDirection direction = OrderDirection.ASC;
            if (isKeyword("asc") || isKeyword("desc")) {
                direction = next()[1].equalsIgnoreCase("desc") ? OrderDirection.DESC : OrderDirection.ASC;
            }
            SearchSort.Order order = V2SearchSortWrapper.convertOrder(direction);
            switch (field.toLowerCase(Locale.ROOT)) {
                case "title":
                    return new FieldSort("title", SearchSort.Type.STRING, order);
                case "id":
                case "created":
                case "lastmodified":
                    return new FieldSort(field.toLowerCase(Locale.ROOT), SearchSort.Type.LONG, order);
                default:
                    FieldHandler handler = fieldHandlers.get(field.toLowerCase(Locale.ROOT));
                    if (!(handler instanceof BaseFieldHandler) || !handler.isOrderSupported()) {
                        throw new QueryException("cannot order by " + field);
                    }
                    FieldOrder fieldOrder = ((BaseFieldHandler) handler).buildOrder(direction);
                    return ((V2SearchSortWrapper) fieldOrder).getSearchSort();
            }
        }

        private SearchQuery or() {
            List<SearchQuery> any = new ArrayList<>();
            any.add(and());
            while (isKeyword("or")) {
                next();
                any.add(and());
            }
            return any.size() == 1 ? any.get(0) : new BooleanQuery(null, any, null);
        }

        private SearchQuery and() {
            List<SearchQuery> all = new ArrayList<>();
            all.add(unary());
            while (isKeyword("and")) {
                next();
                all.add(unary());
            }
            return all.size() == 1 ? all.get(0) : new BooleanQuery(all, null, null);
        }

        private SearchQuery unary() {
            if (isKeyword("not")) {
                next();
                return not(unary());
            }
            if (peek()[0].equals("(")) {
                next();
                SearchQuery inner = or();
                expect(")");
                return inner;
            }
            return clause();
        }

        private SearchQuery clause() {
            String[] token = next();
            if (!token[0].equals("word")) {
                throw new QueryException("expected a field at '" + token[1] + "'");
            }
            String field = token[1];
            String propertyKey = null;
            String propertyPath = null;
            if (peek()[0].equals("[")) {
                next();
                propertyKey = next()[1];
                expect("]");
                propertyPath = peek()[0].equals("word") && peek()[1].startsWith(".") ? next()[1].substring(1) : "";
            }
            String operator;
            if (isKeyword("not")) {
                next();
                if (!isKeyword("in")) {
                    throw new QueryException("expected IN after NOT");
                }
                next();
                operator = "not in";
            } else if (isKeyword("in")) {
                next();
                operator = "in";
            } else if (peek()[0].equals("op")) {
                operator = next()[1];
            } else {
                throw new QueryException("expected an operator after " + field);
            }
            List<Value> values = new ArrayList<>();
            if (operator.endsWith("in")) {
                expect("(");
                do {
                    values.add(value());
                } while (peek()[0].equals(",") && next() != null);
                expect(")");
            } else {
                values.add(value());
            }
            if (propertyKey != null) {
                if (!field.equalsIgnoreCase("content.property")) {
                    throw new QueryException("unknown field " + field + "[" + propertyKey + "]");
                }
                return contentProperty(propertyKey, propertyPath, operator, values);
            }
            return field(field, operator, values);
        }

        private Value value() {
            String[] token = next();
            if (token[0].equals("string")) {
                return literal(token[1]);
            }
            if (!token[0].equals("word")) {
                throw new QueryException("expected a value at '" + token[1] + "'");
            }
            if (!peek()[0].equals("(")) {
                return literal(token[1]);
            }
            next();
            List<String> arguments = new ArrayList<>();
            while (!peek()[0].equals(")")) {
                arguments.add(next()[1]);
                if (peek()[0].equals(",")) {
                    next();
                }
            }
            expect(")");
            return function(token[1], arguments);
        }

        private Value literal(String text) {
            for (String pattern : new String[]{"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"}) {
                if (text.length() == pattern.length()) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat(pattern);
                        format.setLenient(false);
                        return new Value(text, format.parse(text), !pattern.contains("HH"));
                    } catch (ParseException e) {
                        // not a date in this form
                    }
                }
            }
            return new Value(text, null, false);
        }

        private Value function(String name, List<String> arguments) {
            Calendar calendar = Calendar.getInstance();
            String offset = arguments.isEmpty() ? "" : arguments.get(0);
            switch (name.toLowerCase(Locale.ROOT)) {
                case "currentuser":
                    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                    return new Value(user == null ? "" : user.getName(), null, false);
                case "now":
                    shift(calendar, offset);
                    return new Value(offset, calendar.getTime(), false);
                case "startofday":
                case "endofday":
                    shift(calendar, offset);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (name.equalsIgnoreCase("endofday")) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MILLISECOND, -1);
                    }
                    return new Value(offset, calendar.getTime(), false);
                default:
                    throw new QueryException("unknown function " + name);
            }
        }

        private void shift(Calendar calendar, String offset) {
            Matcher matcher = Pattern.compile("([+-]?\\d+)([yMwdhm])").matcher(offset.trim());
            while (matcher.find()) {
                int amount = Integer.parseInt(matcher.group(1));
                switch (matcher.group(2)) {
                    case "y":
                        calendar.add(Calendar.YEAR, amount);
                        break;
                    case "M":
                        calendar.add(Calendar.MONTH, amount);
                        break;
                    case "w":
                        calendar.add(Calendar.WEEK_OF_YEAR, amount);
                        break;
                    case "d":
                        calendar.add(Calendar.DAY_OF_MONTH, amount);
                        break;
                    case "h":
                        calendar.add(Calendar.HOUR_OF_DAY, amount);
                        break;
                    default:
                        calendar.add(Calendar.MINUTE, amount);
                }
            }
        }

        private List<String> texts(List<Value> values) {
            return values.stream().map(value -> value.text).collect(Collectors.toList());
        }

        private SearchQuery not(SearchQuery query) {
            return new BooleanQuery(null, null, Collections.singleton(query));
        }

        private SearchQuery field(String field, String operator, List<Value> values) {
            boolean negated = operator.equals("!=") || operator.equals("!~") || operator.equals("not in");
            SearchQuery query;
            switch (field.toLowerCase(Locale.ROOT)) {
                case "type":
                    equality(field, operator);
                    List<String> types = texts(values);
                    query = new ContentTypeQuery(java.util.Arrays.stream(ContentTypeEnum.values())
                            .filter(type -> types.contains(type.getRepresentation())).collect(Collectors.toList()));
                    break;
                case "space":
                case "space.key":
                    equality(field, operator);
                    query = new InSpaceQuery(new LinkedHashSet<>(texts(values)));
                    break;
                case "label":
                    equality(field, operator);
                    query = anyOf(values.stream().map(value -> new LabelQuery(new Label(value.text))).collect(Collectors.toList()));
                    break;
                case "id":
                case "content":
                    equality(field, operator);
                    query = new HostFieldQuery("id", texts(values), false);
                    break;
                case "ancestor":
                    equality(field, operator);
                    query = new HostFieldQuery("ancestorIds", texts(values), false);
                    break;
                case "parent":
                    equality(field, operator);
                    query = new HostFieldQuery("parentId", texts(values), false);
                    break;
                case "creator":
                case "contributor":
                    equality(field, operator);
                    query = new HostFieldQuery(field.toLowerCase(Locale.ROOT), userKeys(texts(values)), false);
                    break;
                case "title":
                case "text":
                    if (operator.equals("~") || operator.equals("!~")) {
                        query = new TextFieldQuery(field.toLowerCase(Locale.ROOT), values.get(0).text, BooleanOperator.AND);
                    } else if (field.equalsIgnoreCase("title")) {
                        equality(field, operator);
                        query = new HostFieldQuery("title", texts(values), true);
                    } else {
                        throw new QueryException("the field text takes ~ and !~ only");
                    }
                    break;
                case "created":
                case "lastmodified":
                    return dateRange(DateRangeQuery.newDateRangeQuery(field.toLowerCase(Locale.ROOT)), operator, values);
                default:
                    return pluginField(field, operator, values);
            }
            return negated ? not(query) : query;
        }

        private void equality(String field, String operator) {
            if (!(operator.equals("=") || operator.equals("!=") || operator.equals("in") || operator.equals("not in"))) {
                throw new QueryException("the field " + field + " does not take the operator " + operator);
            }
        }

        private SearchQuery anyOf(List<? extends SearchQuery> queries) {
            return queries.size() == 1 ? queries.get(0) : new BooleanQuery(null, queries, null);
        }

        private List<String> userKeys(List<String> names) {
            return names.stream().map(name -> {
                ConfluenceUser user = userAccessor.getUserByName(name);
                return user == null ? name : user.getKey().getStringValue();
            }).collect(Collectors.toList());
        }

        private SearchQuery dateRange(DateRangeQuery.Builder builder, String operator, List<Value> values) {
            Value value = values.get(0);
            if (values.size() != 1 || value.date == null) {
                throw new QueryException("expected one date, got " + texts(values));
            }
            Date end = value.wholeDay ? new Date(value.date.getTime() + 24L * 60 * 60 * 1000 - 1) : value.date;
            switch (operator) {
                case "<":
                    return builder.toDate(value.date).includeTo(false).build();
                case "<=":
                    return builder.toDate(end).includeTo(true).build();
                case ">":
                    return builder.fromDate(end).includeFrom(false).build();
                case ">=":
                    return builder.fromDate(value.date).includeFrom(true).build();
                case "=":
                    return builder.fromDate(value.date).toDate(end).build();
                case "!=":
                    return not(builder.fromDate(value.date).toDate(end).build());
                default:
                    throw new QueryException("a date does not take the operator " + operator);
            }
        }

        private SearchQuery contentProperty(String key, String path, String operator, List<Value> values) {
            HostContentPropertyQuery.Operator op;
            switch (operator) {
                case "~":
                case "!~":
                    op = HostContentPropertyQuery.Operator.CONTAINS;
                    break;
                case "<":
                    op = HostContentPropertyQuery.Operator.LESS_THAN;
                    break;
                case "<=":
                    op = HostContentPropertyQuery.Operator.LESS_THAN_OR_EQUALS;
                    break;
                case ">":
                    op = HostContentPropertyQuery.Operator.GREATER_THAN;
                    break;
                case ">=":
                    op = HostContentPropertyQuery.Operator.GREATER_THAN_OR_EQUALS;
                    break;
                default:
                    op = HostContentPropertyQuery.Operator.EQUALS;
            }
            SearchQuery query = new HostContentPropertyQuery(contentPropertyService, key, path, op, texts(values));
            return operator.equals("!=") || operator.equals("!~") || operator.equals("not in") ? not(query) : query;
        }

        @SuppressWarnings("unchecked")
        private SearchQuery pluginField(String field, String operator, List<Value> values) {
            FieldHandler handler = fieldHandlers.get(field.toLowerCase(Locale.ROOT));
            if (handler == null) {
                throw new QueryException("unknown field " + field);
            }
            V2SearchQueryWrapper wrapper;
            if (handler instanceof DateTimeFieldHandler) {
                Value value = values.get(0);
                if (values.size() != 1 || value.date == null) {
                    throw new QueryException("the field " + field + " expects one date");
                }
                DateExpressionData.Operator op;
                switch (operator) {
                    case "=":
                        op = DateExpressionData.Operator.EQUALS;
                        break;
                    case "!=":
                        op = DateExpressionData.Operator.NOT_EQUALS;
                        break;
                    case "<":
                        op = DateExpressionData.Operator.LESS_THAN;
                        break;
                    case "<=":
                        op = DateExpressionData.Operator.LESS_THAN_OR_EQUALS;
                        break;
                    case ">":
                        op = DateExpressionData.Operator.GREATER_THAN;
                        break;
                    case ">=":
                        op = DateExpressionData.Operator.GREATER_THAN_OR_EQUALS;
                        break;
                    default:
                        throw new QueryException("the field " + field + " does not take the operator " + operator);
                }
                wrapper = ((DateTimeFieldHandler<V2SearchQueryWrapper>) handler).build(new DateExpressionData(op), value.date);
            } else if (handler instanceof EqualityFieldHandler) {
                EqualityFieldHandler<String, V2SearchQueryWrapper> equality = (EqualityFieldHandler<String, V2SearchQueryWrapper>) handler;
                switch (operator) {
                    case "=":
                        wrapper = equality.build(new EqualityExpressionData(EqualityExpressionData.Operator.EQUALS), values.get(0).text);
                        break;
                    case "!=":
                        wrapper = equality.build(new EqualityExpressionData(EqualityExpressionData.Operator.NOT_EQUALS), values.get(0).text);
                        break;
                    case "in":
                        wrapper = equality.build(new SetExpressionData(SetExpressionData.Operator.IN), texts(values));
                        break;
                    case "not in":
                        wrapper = equality.build(new SetExpressionData(SetExpressionData.Operator.NOT_IN), texts(values));
                        break;
                    default:
                        throw new QueryException("the field " + field + " does not take the operator " + operator);
                }
            } else {
                throw new QueryException("the field " + field + " cannot be searched");
            }
            return wrapper.getSearchQuery();
        }
    }
}
