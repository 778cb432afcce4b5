package com.brineren.confluence.workflowreports.model.presenter.cql;

import java.util.ArrayList;
import java.util.List;

/**
 * CQL parts joined by AND (the default) or OR; a group of several parts inside another is put in parentheses. Null or
 * empty parts are left out, and a group without parts prints as "".
 */
public class CqlGroup implements CqlPrintable {

    private CqlOperators.LogicalOperators joinOperator = CqlOperators.LogicalOperators.AND;
    private final List<CqlPrintable> elements = new ArrayList<>();

    public CqlGroup joinOperator(CqlOperators.LogicalOperators joinOperator) {
        this.joinOperator = joinOperator;
        return this;
    }

    public CqlGroup addCqlElement(CqlPrintable element) {
        if (element != null && !element.toCqlString().isEmpty()) {
            elements.add(element);
        }
        return this;
    }

    @Override
    public String toCqlString() {
        List<String> parts = new ArrayList<>();
        for (CqlPrintable element : elements) {
            String cql = element.toCqlString();
            boolean nestedGroup = element instanceof CqlGroup && ((CqlGroup) element).elements.size() > 1;
            parts.add(nestedGroup ? "(" + cql + ")" : cql);
        }
        return String.join(" " + joinOperator.name() + " ", parts);
    }
}
