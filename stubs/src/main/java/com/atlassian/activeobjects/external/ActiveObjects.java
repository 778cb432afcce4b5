// Stand-in for ActiveObjects' service: the plugin's own tables (its entity interfaces), read and written through
// net.java.ao entities, queries and parameters.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {
    /** the state of the plugin's tables: usable once initialized */
    ActiveObjectsModuleMetaData moduleMetaData();

    /** inserts a row with these column values and returns its entity */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** deletes the rows of these entities */
    void delete(RawEntity<?>... entities);

    /** deletes the rows matching the where clause (with ? parameters); returns how many */
    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    /** runs the callback in one transaction: committed when it returns, rolled back when it throws */
    <T> T executeInTransaction(TransactionCallback<T> callback);

    /** every row */
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    /** the rows matching the where clause (with ? parameters) */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    /** the rows the query selects */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    /** the entity of this primary key, or null when there is no such row */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);
}
