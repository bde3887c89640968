// Stand-in for the VME client library's error of a manager call that answered with an HTTP error status.
package com.company.product.libs.vme.exception;

import java.util.Map;

import com.company.product.libs.vme.util.JsonUtils;

@SuppressWarnings("nls")
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int responseCode;
    private final String responseBody;

    public HttpException(int responseCode, String message, String responseBody) {
        super(message + " (HTTP " + responseCode + ")");
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * The manager's own message: the body's "msg", else its "errors", else the body itself.
     */
    public String getManagerMessage() {
        try {
            Map<?, ?> body = JsonUtils.fromJson(responseBody, Map.class);
            if (null != body && null != body.get("msg")) {
                return String.valueOf(body.get("msg"));
            }
            if (null != body && null != body.get("errors")) {
                return String.valueOf(body.get("errors"));
            }
        } catch (RuntimeException ex) {
            // Not a JSON object: the body is the message.
        }
        return responseBody;
    }
}
