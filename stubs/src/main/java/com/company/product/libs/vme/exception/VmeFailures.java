// Stand-in for the VME client library's classification of failed manager calls.
package com.company.product.libs.vme.exception;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

public final class VmeFailures {

    private VmeFailures() {
    }

    /**
     * Whether the manager could not be reached: a connect, host or timeout failure, or a gateway
     * status (502, 503, 504), anywhere in the cause chain.
     */
    public static boolean isManagerUnavailable(Throwable ex) {
        for (Throwable cause = ex; null != cause; cause = cause.getCause()) {
            if (cause instanceof ConnectException || cause instanceof NoRouteToHostException
                    || cause instanceof UnknownHostException || cause instanceof SocketTimeoutException
                    || cause instanceof HttpTimeoutException) {
                return true;
            }
            if (cause instanceof HttpException) {
                int code = ((HttpException) cause).getResponseCode();
                if (502 == code || 503 == code || 504 == code) {
                    return true;
                }
            }
        }
        return false;
    }
}
