/*
 * Provides access to a holder for the optional supplier assistant.
 */
package com.brineren.confluence.ipc.supplier;

public interface SupplierAssistantAccessor {
    SupplierAssistantHolder getSupplierAssistant();
}
