// Stand-in for the randombits supplier API (used by the Reporting plugin): a source of values by key ("prefix:key")
// on a context object.
package org.randombits.confluence.supplier;

public interface Supplier {
    /** whether the supplier answers keys with the prefix (null: keys without a prefix) */
    boolean supportsPrefix(String prefix);

    boolean supportsContext(Object context);

    /** the value of the key on the context, or null */
    Object getValue(Object context, String key) throws UnsupportedContextException, SupplierException;
}
