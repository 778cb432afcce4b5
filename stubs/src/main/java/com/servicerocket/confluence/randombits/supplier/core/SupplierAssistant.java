// Stand-in for the supplier library's SupplierAssistant (com.servicerocket.confluence.randombits.supplier.core),
// an OSGi service that the Reporting supplier plugin offers. The host has no such plugin, so no instance is ever
// offered; the plugin only names the type (SupplierAssistantFactory, SupplierAssistantHolder).
package com.servicerocket.confluence.randombits.supplier.core;

public class SupplierAssistant {
}
