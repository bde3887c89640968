// Stand-in for the product's general checked exception, which wraps the cause of a failure.
package com.company.product.api.plugin.misc;

public class GenericException extends Exception {

    private static final long serialVersionUID = 1L;

    public GenericException(final Throwable cause) {
        super(cause);
    }
}
