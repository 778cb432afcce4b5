/*
 * Runs a callback in a transaction of the wanted kind, through the host's
 * TransactionalHostContextAccessor. It joins the current transaction when that one already
 * matches, and otherwise starts a new one. Both entry points follow the same check-then-wrap path
 * and return whatever the callback returns.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class ReadWriteTransactionService {
    private static final Logger log = LoggerFactory.getLogger(ReadWriteTransactionService.class);

    TransactionalHostContextAccessor transactionalHostContextAccessor;

    public ReadWriteTransactionService(@ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    public <T> T executeInReadWriteTransaction(Supplier<T> callback) {
        // Only an actual active transaction that is not read-only is reused; having no
        // transaction, or a read-only one, both lead to a new one.
        if (TransactionSynchronizationManager.isActualTransactionActive() && !TransactionSynchronizationManager.isCurrentTransactionReadOnly()){
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }

        log.debug("Running within a readonly transaction, propagating new read/write transaction");
        return wrapInTransaction(callback);
    }

    public <T> T executeInReadOnlyTransaction(Supplier<T> callback) {
        // Mirror case: only an active read-only transaction is reused, so a call made inside a
        // read-write transaction also gets a new read-only one.
        if (TransactionSynchronizationManager.isActualTransactionActive() && TransactionSynchronizationManager.isCurrentTransactionReadOnly()){
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }

        log.debug("Running within a readonly transaction, propagating new read/write transaction");
        return wrapInTransactionReadOnly(callback);
    }


    private <T> T wrapInTransaction(Supplier<T> callback) {
        // REQUIRES_NEW starts its own transaction even when one exists, so the callback commits or
        // rolls back apart from the caller's.
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_WRITE, callback::get);
    }

    private <T> T wrapInTransactionReadOnly(Supplier<T> callback) {
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_ONLY, callback::get);
    }

}
