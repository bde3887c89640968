// Stand-in for the Nutanix REST client's model CreateDtoAcropolisVMDiskAddressDTO: where a new disk goes.
package io.swagger.client.model;

public class CreateDtoAcropolisVMDiskAddressDTO {

    public enum DeviceBusEnum {
        IDE, PCI, SATA, SCSI, SPAPR, NVME
    }

    private Integer deviceIndex;
    private DeviceBusEnum deviceBus;

    public Integer getDeviceIndex() { return deviceIndex; }
    public CreateDtoAcropolisVMDiskAddressDTO deviceIndex(Integer deviceIndex) { this.deviceIndex = deviceIndex; return this; }
    public DeviceBusEnum getDeviceBus() { return deviceBus; }
    public CreateDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) { this.deviceBus = deviceBus; return this; }
}
