// Stand-in for the Nutanix REST client's model GetDtoApplianceConfigurationVirtualDiskDTO: a virtual disk (vmdisk); its disk address is the label "bus.index".
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class GetDtoApplianceConfigurationVirtualDiskDTO {

    private String uuid;
    private String diskAddress;
    private Long diskCapacityInBytes;
    private String nutanixNfsfilePath;

    public String getUuid() { return uuid; }
    public GetDtoApplianceConfigurationVirtualDiskDTO uuid(String uuid) { this.uuid = uuid; return this; }
    public String getDiskAddress() { return diskAddress; }
    public GetDtoApplianceConfigurationVirtualDiskDTO diskAddress(String diskAddress) { this.diskAddress = diskAddress; return this; }
    public Long getDiskCapacityInBytes() { return diskCapacityInBytes; }
    public GetDtoApplianceConfigurationVirtualDiskDTO diskCapacityInBytes(Long diskCapacityInBytes) { this.diskCapacityInBytes = diskCapacityInBytes; return this; }
    public String getNutanixNfsfilePath() { return nutanixNfsfilePath; }
    public GetDtoApplianceConfigurationVirtualDiskDTO nutanixNfsfilePath(String nutanixNfsfilePath) { this.nutanixNfsfilePath = nutanixNfsfilePath; return this; }
}
