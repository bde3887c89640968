// Stand-in for the Nutanix REST client's model GetDtoAcropolisVMDiskAddressDTO: where a disk sits on a VM.
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class GetDtoAcropolisVMDiskAddressDTO {

    public enum DeviceBusEnum {
        IDE, PCI, SATA, SCSI, SPAPR, NVME
    }

    private String diskLabel;
    private Integer deviceIndex;
    private Boolean isCdrom;
    private String ndfsFilepath;
    private String vmdiskUuid;
    private String volumeGroupUuid;
    private DeviceBusEnum deviceBus;

    public String getDiskLabel() { return diskLabel; }
    public GetDtoAcropolisVMDiskAddressDTO diskLabel(String diskLabel) { this.diskLabel = diskLabel; return this; }
    public Integer getDeviceIndex() { return deviceIndex; }
    public GetDtoAcropolisVMDiskAddressDTO deviceIndex(Integer deviceIndex) { this.deviceIndex = deviceIndex; return this; }
    public Boolean isIsCdrom() { return isCdrom; }
    public GetDtoAcropolisVMDiskAddressDTO isCdrom(Boolean isCdrom) { this.isCdrom = isCdrom; return this; }
    public String getNdfsFilepath() { return ndfsFilepath; }
    public GetDtoAcropolisVMDiskAddressDTO ndfsFilepath(String ndfsFilepath) { this.ndfsFilepath = ndfsFilepath; return this; }
    public String getVmdiskUuid() { return vmdiskUuid; }
    public GetDtoAcropolisVMDiskAddressDTO vmdiskUuid(String vmdiskUuid) { this.vmdiskUuid = vmdiskUuid; return this; }
    public String getVolumeGroupUuid() { return volumeGroupUuid; }
    public DeviceBusEnum getDeviceBus() { return deviceBus; }
    public GetDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) { this.deviceBus = deviceBus; return this; }
}
