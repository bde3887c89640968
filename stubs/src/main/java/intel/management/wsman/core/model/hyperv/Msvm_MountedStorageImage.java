// Stand-in for the Hyper-V WS-Management client library's Msvm_MountedStorageImage: a VHD mounted on the in-memory host.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.HypervHost;

public class Msvm_MountedStorageImage {

    private final HypervHost host;
    private final String path;
    private final String pnpDevicePath;

    public Msvm_MountedStorageImage(HypervHost host, String path, String pnpDevicePath) {
        this.host = host;
        this.path = path;
        this.pnpDevicePath = pnpDevicePath;
    }

    public String getPnpDevicePath() {
        return pnpDevicePath;
    }

    public void detachVirtualHardDisk() throws HypervException {
        host.unmount(path);
    }
}
