// Stand-in for the Hyper-V WS-Management client library's Msvm_DiskDrive model (a disk of the host); only its class name is used.
package intel.management.wsman.core.model.hyperv;

public class Msvm_DiskDrive {
}
