/*
 * Registers the workflow supplier with the intercom framework. The startup base class takes a
 * supplier bundle wrapping the injected supplier, and no local listener is created.
 */
package com.brineren.confluence.ipc;

import org.randombits.confluence.intercom.ConnectionBundle;
import org.randombits.confluence.intercom.IntercomStartup;
import org.randombits.confluence.intercom.LocalIntercomListener;
import org.randombits.confluence.supplier.LocalSupplierBundle;
import org.springframework.stereotype.Component;

@Component
public class AdhocWorkflowsSupplierStartup extends IntercomStartup {

    private final AdhocWorkflowsSupplier adhocWorkflowsSupplier;

    public AdhocWorkflowsSupplierStartup(AdhocWorkflowsSupplier adhocWorkflowsSupplier) {
        this.adhocWorkflowsSupplier = adhocWorkflowsSupplier;
    }

    @Override
    protected LocalIntercomListener createLocalIntercomListener() {
        // Returning null means this startup supplies no local listener, only the bundle below.
        return null;
    }

    @Override
    protected ConnectionBundle createConnectionBundle() {
        return new LocalSupplierBundle(adhocWorkflowsSupplier);
    }
}
