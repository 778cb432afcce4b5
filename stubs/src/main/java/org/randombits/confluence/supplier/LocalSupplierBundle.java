// Stand-in for the randombits supplier bundle: the suppliers a plugin offers to the Reporting plugin through the
// intercom.
package org.randombits.confluence.supplier;

import org.randombits.confluence.intercom.ConnectionBundle;

import java.util.List;

public class LocalSupplierBundle implements ConnectionBundle {
    private final List<Supplier> suppliers;

    public LocalSupplierBundle(Supplier... suppliers) {
        this.suppliers = List.of(suppliers);
    }

    public List<Supplier> getSuppliers() {
        return suppliers;
    }
}
