// Stand-in for the randombits filtering API's set of criteria of a report: an item passes when it matches each.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
    private final List<Criterion> criteria = new ArrayList<>();

    public void add(Criterion criterion) {
        criteria.add(criterion);
    }

    public Collection<Criterion> getCriteria() {
        return criteria;
    }

    public boolean matches(Object object) {
        return criteria.stream().allMatch(criterion -> criterion.matches(object));
    }
}
