// Stand-in for the product's plugin API: a Proxmox transporter host, of which the controller uses only its lock.
package com.company.product.api.plugin.plugins.proxmox.transporter.model;

import com.company.product.api.plugin.misc.lock.TransporterLock;

public class ProxmoxTransporterHostInfo {

    private final TransporterLock lock = new TransporterLock();

    public TransporterLock getLock() {
        return lock;
    }
}
