// Stand-in for the randombits supplier API's failure of a supplier.
package org.randombits.confluence.supplier;

public class SupplierException extends Exception {
    public SupplierException(String message) {
        super(message);
    }
}
