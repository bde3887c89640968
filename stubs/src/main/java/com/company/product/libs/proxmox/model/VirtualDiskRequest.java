// Stand-in for the Proxmox VE API client library: names one disk of a VM for a resize or detach call.
package com.company.product.libs.proxmox.model;

public class VirtualDiskRequest {

    private String node;
    private String vmId;
    private String diskProtocol;
    private String size;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /**
     * The disk's config key, such as "scsi0" or "efidisk0".
     */
    public String getDiskProtocol() {
        return diskProtocol;
    }

    public void setDiskProtocol(String diskProtocol) {
        this.diskProtocol = diskProtocol;
    }

    /**
     * The new size: "4M", "528K", "+1G" or bytes.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
