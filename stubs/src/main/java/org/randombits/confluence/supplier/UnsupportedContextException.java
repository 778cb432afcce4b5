// Stand-in for the randombits supplier API's refusal of a context object.
package org.randombits.confluence.supplier;

public class UnsupportedContextException extends SupplierException {
    public UnsupportedContextException(String message) {
        super(message);
    }
}
