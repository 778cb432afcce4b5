// Stand-in for the Reporting plugin's base query: the subclass finds the items (applying the criteria); a unique
// query drops items found twice.
package net.customware.reporting.core.query;

import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractQuery<T> implements Query<T> {
    private final boolean unique;

    protected AbstractQuery(boolean unique) {
        this.unique = unique;
    }

    protected abstract void findItems(List<T> items, Criteria criteria) throws QueryException;

    @Override
    public List<T> execute(Criteria criteria) throws QueryException {
        List<T> items = new ArrayList<>();
        findItems(items, criteria);
        return unique ? new ArrayList<>(new LinkedHashSet<>(items)) : items;
    }
}
