// Stand-in for the VME client library's raw answer of a manager call: the status and the JSON text.
package com.company.product.libs.vme.service.connection;

public class VmeHttpResponse {

    private final int statusCode;
    private final String content;

    public VmeHttpResponse(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
