// Stand-in for the product's Proxmox plugin constants: the types of the volatile objects a Proxmox job reports.
package com.company.product.api.plugin.plugins.proxmox.common;

public class Constants {

    public enum TYPE { VM, VM_STATE_FROZEN, VM_STATE_LOCKED, VM_STATE_POWERED_ON, DIRTY_BITMAP, OVERLAY_FILE }
}
