package com.ralvidex.nbr.controller.proxmox.state;

/**
 * The state of one recovery of a Proxmox VM: its disks and the VM it recovered to.
 */
public class RecoveryState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    private String recoveredVm;

    /**
     * The identifier ("<vmid>:<BIOS UUID>") of the VM the recovery made; null before.
     */
    public String getRecoveredVm() {
        return recoveredVm;
    }

    public RecoveryState setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
        return this;
    }
}
