package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.ipc.supplier.SupplierAssistantAccessor;
import com.brineren.confluence.ipc.supplier.SupplierAssistantHolder;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.Transition;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Workflow parameters: the values a workflow refers to as {@code @name@}.
 * <ul>
 * <li>A parameter is defined in a workflow's markup, with its type, options and default value.</li>
 * <li>Saving or linking a workflow registers its parameters for the space (Bandana, per space; the
 * global registry for a blank space key), where the space's value of a parameter is kept.</li>
 * <li>A page's own value is page metadata, read and removed through the ValueAccessor (set by the
 * set-metadata action or the parameters editor).</li>
 * </ul>
 * The value of a parameter on a page is its page value, else the space's value, else the global
 * value, else the default of the workflow that defines it. A state may name parameters that must
 * have a value before the page enters it ("requiredparams").
 */
@Component("workflowParameterManager")
@ExportAsService({WorkflowParameterManager.class})
public class DefaultWorkflowParameterManager implements InternalWorkflowParameterManager, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowParameterManager.class);

    static final String PARAMETERS_KEY = "com.brineren.workflow.parameters";

    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_OPTIONS = "options";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_EDITABLE = "pageEditable";

    private final BandanaManager bandanaManager;
    private final ValueAccessor valueAccessor;
    private final SupplierAssistantAccessor supplierAssistantAccessor;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private ApplicationContext applicationContext;
    private WorkflowAccessor workflowAccessor;

    public DefaultWorkflowParameterManager(@ComponentImport BandanaManager bandanaManager, ValueAccessor valueAccessor,
                                           SupplierAssistantAccessor supplierAssistantAccessor) {
        this.bandanaManager = bandanaManager;
        this.valueAccessor = valueAccessor;
        this.supplierAssistantAccessor = supplierAssistantAccessor;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Looked up on first use: the workflow accessor's own start-up looks up the page workflow
     * manager, which looks up this bean, so neither can be a constructor argument of the other.
     */
    private WorkflowAccessor getWorkflowAccessor() {
        if (workflowAccessor == null) {
            workflowAccessor = applicationContext.getBean(WorkflowAccessor.class);
        }
        return workflowAccessor;
    }

    // ---------------------------------------------------------------- registry per space

    /**
     * Registers (or replaces) the parameter, with its value, as the space's.
     */
    @Override
    public synchronized void registerWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter) {
        if (workflowParameter == null || StringUtils.isBlank(workflowParameter.getName())) {
            return;
        }
        Map<String, Map<String, Object>> registry = loadRegistry(spaceKey);
        registry.put(workflowParameter.getName(), toRecord(workflowParameter, workflowParameter.getValue()));
        saveRegistry(spaceKey, registry);
    }

    @Override
    public synchronized void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter) {
        if (workflowParameter == null) {
            return;
        }
        Map<String, Map<String, Object>> registry = loadRegistry(spaceKey);
        if (registry.remove(workflowParameter.getName()) != null) {
            saveRegistry(spaceKey, registry);
        }
    }

    /**
     * Registers the parameters of a workflow that is saved or linked in the space. Type, options,
     * description and editability follow the workflow; a value the space already has is kept, and
     * the workflow's default is taken only for a parameter new to the space.
     */
    @Override
    public synchronized void registerWorkflowParameters(String spaceKey, List<WorkflowParameter> workflowParameters) {
        if (workflowParameters == null || workflowParameters.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> registry = loadRegistry(spaceKey);
        for (WorkflowParameter parameter : workflowParameters) {
            if (parameter == null || StringUtils.isBlank(parameter.getName())) {
                continue;
            }
            Map<String, Object> known = registry.get(parameter.getName());
            Object value = known != null && known.get(FIELD_VALUE) != null ? known.get(FIELD_VALUE) : parameter.getValue();
            registry.put(parameter.getName(), toRecord(parameter, value == null ? null : value.toString()));
        }
        saveRegistry(spaceKey, registry);
    }

    /**
     * The value the space registered for the parameter, or else the global one; null when neither
     * has a value.
     */
    @Override
    public String getSpaceOrGlobalValue(String spaceKey, String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        if (StringUtils.isNotBlank(spaceKey)) {
            String value = getRecordValue(loadRegistry(spaceKey).get(name));
            if (value != null) {
                return value;
            }
        }
        return getRecordValue(loadRegistry(null).get(name));
    }

    @Override
    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey) {
        return getSpaceWorkflowsParameters(spaceKey, true);
    }

    /**
     * The parameters registered for the space, with the space's values; with includeGlobal, also
     * the global ones the space has not registered itself.
     */
    @Override
    public List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean includeGlobal) {
        Map<String, Map<String, Object>> parameters = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(spaceKey)) {
            parameters.putAll(loadRegistry(spaceKey));
        }
        if (includeGlobal || StringUtils.isBlank(spaceKey)) {
            for (Map.Entry<String, Map<String, Object>> entry : loadRegistry(null).entrySet()) {
                parameters.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        List<WorkflowParameter> result = new ArrayList<>(parameters.size());
        for (Map<String, Object> record : parameters.values()) {
            result.add(fromRecord(record));
        }
        return result;
    }

    // ---------------------------------------------------------------- page values

    /**
     * The parameter's value on the page (see the class comment), or null when no workflow of the
     * page defines the parameter.
     */
    @Override
    public String getParameterValue(AbstractPage page, String parameterName) {
        if (page == null || StringUtils.isBlank(parameterName)) {
            return null;
        }
        AbstractPage latest = latest(page);
        WorkflowParameter definition = find(getDefinitions(latest), parameterName.trim());
        if (definition == null) {
            return null;
        }
        return makePageParameter(latest, definition).getValue();
    }

    /**
     * The parameters of the page's workflows, each with its value on the page.
     */
    @Override
    public PageWorkflowParameters getPageWorkflowParameters(PageWorkflows pageWorkflows) {
        AbstractPage page = pageWorkflows == null ? null : pageWorkflows.getPage();
        List<PageWorkflowParameter> parameters = new ArrayList<>();
        if (page != null) {
            for (WorkflowParameter definition : getWorkflowParameters(pageWorkflows)) {
                parameters.add(makePageParameter(page, definition));
            }
        }
        return new PageWorkflowParameters(page, parameters);
    }

    /**
     * The parameters the workflows define, each name once (the first workflow defining it wins).
     */
    @Override
    public List<WorkflowParameter> getWorkflowParameters(PageWorkflows pageWorkflows) {
        Map<String, WorkflowParameter> parameters = new LinkedHashMap<>();
        if (pageWorkflows != null) {
            for (Workflow workflow : pageWorkflows.getWorkflows()) {
                if (workflow.getWorkflowParameters() == null) {
                    continue;
                }
                for (WorkflowParameter parameter : workflow.getWorkflowParameters()) {
                    if (parameter != null && StringUtils.isNotBlank(parameter.getName())) {
                        parameters.putIfAbsent(parameter.getName(), parameter);
                    }
                }
            }
        }
        return new ArrayList<>(parameters.values());
    }

    /**
     * Removes the page's own value, so the space, global or default value applies again.
     */
    @Override
    public void cleanPageWorkflowParameterValue(AbstractPage page, WorkflowParameter parameter) {
        if (page == null || parameter == null || StringUtils.isBlank(parameter.getName())) {
            return;
        }
        valueAccessor.removeValue(latest(page), parameter.getName());
    }

    // ---------------------------------------------------------------- transitions

    /**
     * The parameters the state requires ("requiredparams"), each with its value on the page. A
     * required name that no workflow defines is given as a text parameter.
     */
    @Override
    public List<PageWorkflowParameter> getParametersForTransition(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType) {
        if (page == null || !(stateType instanceof State)) {
            return new ArrayList<>();
        }
        String[] required = getRequiredParams((State) stateType);
        if (required.length == 0) {
            return new ArrayList<>();
        }
        AbstractPage latest = latest(page);
        return makeRequiredParameters(latest, getDefinitions(latest), required);
    }

    private List<WorkflowParameter> getDefinitions(AbstractPage latest) {
        return getWorkflowParameters(getWorkflowAccessor().getPageWorkflows(latest));
    }

    private List<PageWorkflowParameter> makeRequiredParameters(AbstractPage latest, List<WorkflowParameter> definitions, String[] required) {
        List<PageWorkflowParameter> parameters = new ArrayList<>(required.length);
        for (String name : required) {
            WorkflowParameter definition = find(definitions, name);
            if (definition == null) {
                definition = new PageParameter(name, name, WorkflowParameterType.DEFAULT, null, null, null, false, true);
            }
            parameters.add(makePageParameter(latest, definition));
        }
        return parameters;
    }

    /**
     * True when every parameter the state requires has a value on the page.
     */
    @Override
    public boolean isTransitionAllowed(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType) {
        for (PageWorkflowParameter parameter : getParametersForTransition(page, stateType)) {
            if (StringUtils.isBlank(parameter.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each state the page can move to from the given state (its selections, its approved,
     * rejected, updated, expired and completed states), the parameters that state requires; states
     * requiring none are left out. The REST resource passes its admin flag as deflate: only then are
     * the parameters given out, otherwise the map is empty.
     */
    @Override
    public Map<String, List<PageWorkflowParameter>> getParametersForAnyTransition(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType, boolean deflate) {
        Map<String, List<PageWorkflowParameter>> result = new LinkedHashMap<>();
        if (!deflate || page == null || !(stateType instanceof State)) {
            return result;
        }
        AbstractPage latest = latest(page);
        List<WorkflowParameter> definitions = null;
        for (State nextState : getNextStates((State) stateType)) {
            String[] required = getRequiredParams(nextState);
            if (required.length > 0) {
                if (definitions == null) {
                    definitions = getDefinitions(latest);
                }
                result.put(nextState.getName(), makeRequiredParameters(latest, definitions, required));
            }
        }
        return result;
    }

    /**
     * True when a state the page can move to from its current state requires parameters.
     */
    @Override
    public boolean hasParametersForTransition(AbstractPage page) {
        if (page == null) {
            return false;
        }
        AbstractPage latest = latest(page);
        PageWorkflows pageWorkflows = getWorkflowAccessor().getPageWorkflows(latest);
        StatesContainer statesContainer = pageWorkflows == null ? null : pageWorkflows.getStatesContainer();
        if (statesContainer == null) {
            return false;
        }
        PageState pageState = pageWorkflows.getValueStore().getPageState();
        State current = statesContainer.getState(pageState);
        return current != null && getNextStates(current).stream().anyMatch(next -> getRequiredParams(next).length > 0);
    }

    private static String[] getRequiredParams(State state) {
        return MiscUtils.splitAndTrim(state.getRequiredParams());
    }

    private Collection<State> getNextStates(State state) {
        Set<State> next = new LinkedHashSet<>();
        for (StateSelection selection : state.getStateSelections()) {
            next.addAll(selection.getAllowedStates());
        }
        if (state.getSucceedingStates() != null) {
            next.addAll(state.getSucceedingStates());
        }
        for (Transition transition : state.getTransitions()) {
            if (transition.getNextState() != null) {
                next.add(transition.getNextState());
            }
        }
        next.remove(state);
        return next;
    }

    // ---------------------------------------------------------------- supplier values

    /**
     * The value of a Reporting supplier key (e.g. "content:title") for the page, through the
     * supplier library's SupplierAssistant when it is installed; null otherwise.
     */
    @Override
    public Object getSupplierValue(AbstractPage page, String supplierName) {
        if (page == null || StringUtils.isBlank(supplierName)) {
            return null;
        }
        SupplierAssistantHolder holder = supplierAssistantAccessor.getSupplierAssistant();
        Object supplierAssistant = holder == null ? null : holder.getSupplierAssistant();
        if (supplierAssistant == null) {
            log.debug("no supplier library for " + supplierName);
            return null;
        }
        try {
            Method findValue = supplierAssistant.getClass().getMethod("findValue", Object.class, String.class);
            return findValue.invoke(supplierAssistant, page, supplierName.trim());
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warn("could not read supplier value " + supplierName + " of " + page + ": " + e);
            return null;
        }
    }

    /**
     * The supplier value as text; the items of a collection are joined with ", ".
     */
    @Override
    public String getSupplierValueAsString(AbstractPage page, String supplierName) {
        Object value = getSupplierValue(page, supplierName);
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return value.toString();
    }

    // ---------------------------------------------------------------- helpers

    private AbstractPage latest(AbstractPage page) {
        AbstractPage latest = page.getLatestVersion();
        return latest != null ? latest : page;
    }

    private WorkflowParameter find(List<WorkflowParameter> parameters, String name) {
        for (WorkflowParameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        for (WorkflowParameter parameter : parameters) {
            if (parameter.getName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        return null;
    }

    private String getPageValue(AbstractPage page, String name) {
        String value = valueAccessor.getValue(page, name, 0);
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * The parameter with its value on the page: the page value, else the space's or global value, else
     * the definition's default.
     */
    private PageWorkflowParameter makePageParameter(AbstractPage page, WorkflowParameter definition) {
        String pageValue = getPageValue(page, definition.getName());
        String value = pageValue;
        if (value == null) {
            value = getSpaceOrGlobalValue(page.getSpaceKey(), definition.getName());
            if (value == null) {
                value = definition.getValue();
            }
        }
        return new PageParameter(page.getIdAsString() + ":" + definition.getName(), definition.getName(), definition.getType(), value,
                definition.getOptions(), definition.getDescription(), definition.isPageEditable(), pageValue == null);
    }

    private BandanaContext context(String spaceKey) {
        return StringUtils.isBlank(spaceKey) ? BrinerenBandanaContext.BRINEREN_CONTEXT : new ConfluenceBandanaContext(spaceKey);
    }

    /**
     * The registered parameters of the space by name, in registration order; kept as JSON text.
     */
    private Map<String, Map<String, Object>> loadRegistry(String spaceKey) {
        Object stored = bandanaManager.getValue(context(spaceKey), PARAMETERS_KEY, false);
        Map<String, Map<String, Object>> registry = new LinkedHashMap<>();
        if (stored == null || StringUtils.isBlank(stored.toString())) {
            return registry;
        }
        try {
            List<Map<String, Object>> records = objectMapper.readValue(stored.toString(), new TypeReference<List<Map<String, Object>>>() { });
            for (Map<String, Object> record : records) {
                Object name = record.get(FIELD_NAME);
                if (name != null) {
                    registry.put(name.toString(), record);
                }
            }
        } catch (IOException e) {
            log.error("Unreadable workflow parameters of " + (spaceKey == null ? "the global registry" : "space " + spaceKey), e);
        }
        return registry;
    }

    private void saveRegistry(String spaceKey, Map<String, Map<String, Object>> registry) {
        try {
            bandanaManager.setValue(context(spaceKey), PARAMETERS_KEY, objectMapper.writeValueAsString(new ArrayList<>(registry.values())));
        } catch (IOException e) {
            log.error("Could not store the workflow parameters of " + (spaceKey == null ? "the global registry" : "space " + spaceKey), e);
        }
    }

    private Map<String, Object> toRecord(WorkflowParameter parameter, String value) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(FIELD_NAME, parameter.getName());
        record.put(FIELD_TYPE, (parameter.getType() == null ? WorkflowParameterType.DEFAULT : parameter.getType()).getName());
        record.put(FIELD_VALUE, value);
        record.put(FIELD_OPTIONS, parameter.getOptions() == null ? new ArrayList<String>() : new ArrayList<>(parameter.getOptions()));
        record.put(FIELD_DESCRIPTION, parameter.getDescription());
        record.put(FIELD_EDITABLE, parameter.isPageEditable());
        return record;
    }

    private String getRecordValue(Map<String, Object> record) {
        Object value = record == null ? null : record.get(FIELD_VALUE);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private WorkflowParameter fromRecord(Map<String, Object> record) {
        Object options = record.get(FIELD_OPTIONS);
        List<String> optionList = new ArrayList<>();
        if (options instanceof Collection) {
            for (Object option : (Collection<Object>) options) {
                optionList.add(String.valueOf(option));
            }
        }
        String name = String.valueOf(record.get(FIELD_NAME));
        Object type = record.get(FIELD_TYPE);
        Object description = record.get(FIELD_DESCRIPTION);
        return new PageParameter(name, name, WorkflowParameterType.parse(type == null ? null : type.toString()), getRecordValue(record),
                optionList, description == null ? null : description.toString(), Boolean.TRUE.equals(record.get(FIELD_EDITABLE)), true);
    }

    /**
     * A workflow parameter with its value for a page (or a space), as the REST resources and the
     * public API give it out.
     */
    public static class PageParameter implements PageWorkflowParameter {
        private final String id;
        private final String name;
        private final WorkflowParameterType type;
        private final List<String> options;
        private final String description;
        private final boolean pageEditable;
        private final boolean defaultValue;
        private String value;

        public PageParameter(String id, String name, WorkflowParameterType type, String value, List<String> options, String description,
                             boolean pageEditable, boolean defaultValue) {
            this.id = id;
            this.name = name;
            this.type = type == null ? WorkflowParameterType.DEFAULT : type;
            this.value = value;
            this.options = options == null ? Collections.emptyList() : new ArrayList<>(options);
            this.description = description;
            this.pageEditable = pageEditable;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public WorkflowParameterType getType() {
            return type;
        }

        @Override
        public List<String> getOptions() {
            return options;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isPageEditable() {
            return pageEditable;
        }

        /**
         * True when the value is not the page's own but the space's, the global or the workflow's
         * default.
         */
        @Override
        public boolean isDefault() {
            return defaultValue;
        }

        @Override
        public String toString() {
            return "PageParameter{" + name + "=" + value + (defaultValue ? " (default)" : "") + "}";
        }
    }
}
