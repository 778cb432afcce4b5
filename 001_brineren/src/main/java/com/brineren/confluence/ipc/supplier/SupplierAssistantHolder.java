/*
 * Wraps a supplier assistant and exposes it typed as Object, so the getter's signature does not
 * reference the supplier class.
 */
package com.brineren.confluence.ipc.supplier;

import com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant;

public class SupplierAssistantHolder {
    private final SupplierAssistant supplierAssistant;

    public SupplierAssistantHolder(final SupplierAssistant supplierAssistant) {
        this.supplierAssistant = supplierAssistant;
    }

    public Object getSupplierAssistant() {
        return supplierAssistant;
    }
}
