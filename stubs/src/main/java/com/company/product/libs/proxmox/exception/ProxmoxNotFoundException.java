// Stand-in for the Proxmox VE API client library: the error of a call about a VM, volume, pool or task the host does not hold (HTTP 404).
package com.company.product.libs.proxmox.exception;

@SuppressWarnings("serial")
public class ProxmoxNotFoundException extends Exception {

    public ProxmoxNotFoundException(String message) {
        super(message);
    }
}
