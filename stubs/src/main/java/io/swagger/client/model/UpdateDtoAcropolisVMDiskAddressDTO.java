// Stand-in for the Nutanix REST client's model UpdateDtoAcropolisVMDiskAddressDTO: where a disk named in changed settings sits.
package io.swagger.client.model;

public class UpdateDtoAcropolisVMDiskAddressDTO {

    public enum DeviceBusEnum {
        IDE, PCI, SATA, SCSI, SPAPR, NVME
    }

    private Integer deviceIndex;
    private DeviceBusEnum deviceBus;

    public Integer getDeviceIndex() { return deviceIndex; }
    public UpdateDtoAcropolisVMDiskAddressDTO deviceIndex(Integer deviceIndex) { this.deviceIndex = deviceIndex; return this; }
    public DeviceBusEnum getDeviceBus() { return deviceBus; }
    public UpdateDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) { this.deviceBus = deviceBus; return this; }
}
