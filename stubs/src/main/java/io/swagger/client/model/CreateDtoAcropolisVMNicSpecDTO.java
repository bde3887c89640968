// Stand-in for the Nutanix REST client's model CreateDtoAcropolisVMNicSpecDTO: a NIC of a new VM.
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString, so NIC specs compare by identity.
 */
public class CreateDtoAcropolisVMNicSpecDTO {

    public enum AdapterTypeEnum {
        E1000, E1000E, PCNET32, VMXNET, VMXNET2, VMXNET3, UNSUPPORTED
    }

    private String networkUuid;
    private AdapterTypeEnum adapterType;
    private Boolean requestIp;
    private String requestedIpAddress;
    private Boolean isConnected;
    private String nicUuid;
    private VlanModeEnum vlanMode;
    private String macAddress;

    public String getNetworkUuid() { return networkUuid; }
    public CreateDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) { this.networkUuid = networkUuid; return this; }
    public AdapterTypeEnum getAdapterType() { return adapterType; }
    public CreateDtoAcropolisVMNicSpecDTO adapterType(AdapterTypeEnum adapterType) { this.adapterType = adapterType; return this; }
    public Boolean isRequestIp() { return requestIp; }
    public CreateDtoAcropolisVMNicSpecDTO requestIp(Boolean requestIp) { this.requestIp = requestIp; return this; }
    public String getRequestedIpAddress() { return requestedIpAddress; }
    public CreateDtoAcropolisVMNicSpecDTO requestedIpAddress(String requestedIpAddress) { this.requestedIpAddress = requestedIpAddress; return this; }
    public Boolean isIsConnected() { return isConnected; }
    public void setIsConnected(Boolean isConnected) { this.isConnected = isConnected; }
    public String getNicUuid() { return nicUuid; }
    public void setNicUuid(String nicUuid) { this.nicUuid = nicUuid; }
    public VlanModeEnum getVlanMode() { return vlanMode; }
    public void setVlanMode(VlanModeEnum vlanMode) { this.vlanMode = vlanMode; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    public enum VlanModeEnum {
        ACCESS, TRUNKED;

        public static VlanModeEnum fromValue(String value) {
            return valueOf(value);
        }
    }
}
