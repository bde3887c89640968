// Stand-in for the Proxmox VE API client library: the HTTP status and reason of a call that changes something.
package com.company.product.libs.proxmox.service.connection;

public class ProxmoxHttpResponse {

    private final int statusCode;
    private final String reason;

    public ProxmoxHttpResponse(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }
}
