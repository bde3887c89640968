// Stand-in for the product's plugin API: the failure to take a lock.
package com.company.product.api.plugin.misc.lock;

@SuppressWarnings("serial")
public class LockException extends Exception {

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
