// Stand-in for the Hyper-V WS-Management client library's Msvm_ImageManagementService: reads, creates, mounts and deletes VHD files of the in-memory host.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.system.HypervHost;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.function.Supplier;

public class Msvm_ImageManagementService {

    private final HypervHost host;

    public Msvm_ImageManagementService(HypervHost host) {
        this.host = host;
    }

    public GetVirtualHardDiskSettingData getVirtualHardDiskSettingData(String path) throws HypervException {
        return host.getVirtualHardDiskSettingData(path);
    }

    /**
     * Creates the file; stops before it when the stop flag (may be null) is raised.
     */
    public void createVirtualHardDisk(Msvm_VirtualHardDiskSettingData settings, Supplier<Boolean> stopFlag) throws HypervException {
        host.createVirtualHardDisk(settings, stopFlag);
    }

    /**
     * Mounts the file on the host itself.
     */
    public void attachVirtualHardDisk(String path, boolean assignDriveLetter, boolean readOnly) throws HypervException {
        host.mount(path);
    }

    public static void deleteVirtualHardDisk(WsmanConnection connection, String path) throws HypervException {
        connection.getHost().deleteVirtualHardDisk(path);
    }
}
