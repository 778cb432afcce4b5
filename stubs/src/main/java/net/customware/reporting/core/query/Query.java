// Stand-in for the Reporting plugin's query of a reporter: the items of the report that pass the criteria.
package net.customware.reporting.core.query;

import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.util.List;

public interface Query<T> {
    Class<T> getValueType();

    List<T> execute(Criteria criteria) throws QueryException;
}
