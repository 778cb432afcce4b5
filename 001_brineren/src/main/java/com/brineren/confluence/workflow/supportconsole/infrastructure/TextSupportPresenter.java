package com.brineren.confluence.workflow.supportconsole.infrastructure;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Shows support data as plain text: the title, then each property of the object as "name: value", a value of several
 * lines (such as stored XML) below its name, the items of a list or map one per line.
 */
@Component
public class TextSupportPresenter implements SupportPresenter {

    private static final String NEW_LINE = "\n";

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public <T> String toText(String title, T obj) {
        StringBuilder text = new StringBuilder("==== ").append(title).append(" ====").append(NEW_LINE);
        if (obj != null) {
            Map<?, ?> properties = objectMapper.convertValue(obj, Map.class);
            properties.forEach((name, value) -> append(text, String.valueOf(name), value));
        }
        return text.append(NEW_LINE).toString();
    }

    private static void append(StringBuilder text, String name, Object value) {
        if (value instanceof Collection) {
            text.append(name).append(':').append(NEW_LINE);
            ((Collection<?>) value).forEach(item -> text.append("  - ").append(item).append(NEW_LINE));
        } else if (value instanceof Map) {
            text.append(name).append(':').append(NEW_LINE);
            ((Map<?, ?>) value).forEach((key, item) -> text.append("  ").append(key).append(": ").append(item).append(NEW_LINE));
        } else if (value != null && value.toString().contains(NEW_LINE)) {
            text.append(name).append(':').append(NEW_LINE).append(value.toString().trim()).append(NEW_LINE);
        } else {
            text.append(name).append(": ").append(value).append(NEW_LINE);
        }
    }
}
