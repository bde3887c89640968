package com.ralvidex.nbr.controller.proxmox.state;

/**
 * The state of one backup or replication run of a Proxmox VM: its disks, and which changes to the
 * VM this run made, so that only those are undone at its end.
 */
public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    private boolean vmStateFrozen;
    private boolean vmStatePoweredOn;
    private boolean vmStateLocked;

    /**
     * True when this run set the VM's freeze-at-start flag.
     */
    public boolean isVmStateFrozen() {
        return vmStateFrozen;
    }

    public void setVmStateFrozen(boolean vmStateFrozen) {
        this.vmStateFrozen = vmStateFrozen;
    }

    /**
     * True when this run started the VM.
     */
    public boolean isVmStatePoweredOn() {
        return vmStatePoweredOn;
    }

    public void setVmStatePoweredOn(boolean vmStatePoweredOn) {
        this.vmStatePoweredOn = vmStatePoweredOn;
    }

    /**
     * True when this run locked the VM for backup.
     */
    public boolean isVmStateLocked() {
        return vmStateLocked;
    }

    public void setVmStateLocked(boolean vmStateLocked) {
        this.vmStateLocked = vmStateLocked;
    }
}
