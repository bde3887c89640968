// Stand-in for vim25's VirtualPrecisionClockSystemClockBackingInfo (vSphere 7.0), which yavijava
// 6.0.05 lacks: the backing of a precision clock device, synchronised with the host's clock.
package com.vmware.vim25;

public class VirtualPrecisionClockSystemClockBackingInfo extends VirtualDeviceBackingInfo {
    public String protocol;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
