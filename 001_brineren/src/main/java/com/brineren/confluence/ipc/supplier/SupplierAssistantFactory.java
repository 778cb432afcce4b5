/*
 * Looks up the supplier assistant through the OptionalService base, keyed by the SupplierAssistant
 * class. Each get call wraps the current lookup result in a new holder.
 */
package com.brineren.confluence.ipc.supplier;

import com.brineren.confluence.ipc.OptionalService;
import com.servicerocket.confluence.randombits.supplier.core.SupplierAssistant;

/**
 * Retrieves the SupplierAssistant if available.
 */
public class SupplierAssistantFactory extends OptionalService<SupplierAssistant> {

    public SupplierAssistantFactory() {
        super(SupplierAssistant.class);
    }

    public SupplierAssistantHolder get() {

        final SupplierAssistant supplierAssistant = getService();
        return new SupplierAssistantHolder(supplierAssistant);
    }
}
