// Shadow of yavijava 6.0.05's class of this name (same fields and accessors), adding
// isVirtualICH7MPresent() and isVirtualSMCPresent() (the vijava-style getters the controller calls).
package com.vmware.vim25;

/**
 * Holds a VM's hardware as public fields with plain accessors. numCPU and memoryMB are primitives
 * that read 0 when unset, and the is- and get- methods for each flag return the same field.
 */
public class VirtualHardware extends DynamicData {
    public int numCPU;
    public Integer numCoresPerSocket;
    public int memoryMB;
    public Boolean virtualICH7MPresent;
    public Boolean virtualSMCPresent;
    public VirtualDevice[] device;

    public int getNumCPU() {
        return numCPU;
    }

    public Integer getNumCoresPerSocket() {
        return numCoresPerSocket;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public Boolean getVirtualICH7MPresent() {
        return virtualICH7MPresent;
    }

    public Boolean getVirtualSMCPresent() {
        return virtualSMCPresent;
    }

    public VirtualDevice[] getDevice() {
        return device;
    }

    public void setNumCPU(int numCPU) {
        this.numCPU = numCPU;
    }

    public void setNumCoresPerSocket(Integer numCoresPerSocket) {
        this.numCoresPerSocket = numCoresPerSocket;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public void setVirtualICH7MPresent(Boolean virtualICH7MPresent) {
        this.virtualICH7MPresent = virtualICH7MPresent;
    }

    public void setVirtualSMCPresent(Boolean virtualSMCPresent) {
        this.virtualSMCPresent = virtualSMCPresent;
    }

    public void setDevice(VirtualDevice[] device) {
        this.device = device;
    }

    public Boolean isVirtualICH7MPresent() {
        return virtualICH7MPresent;
    }

    public Boolean isVirtualSMCPresent() {
        return virtualSMCPresent;
    }
}
