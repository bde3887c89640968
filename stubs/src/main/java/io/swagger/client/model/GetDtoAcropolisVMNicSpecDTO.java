// Stand-in for the Nutanix REST client's model GetDtoAcropolisVMNicSpecDTO: a VM's NIC.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString. Two NICs with the same fields are unequal here.
 */
public class GetDtoAcropolisVMNicSpecDTO {

    public enum AdapterTypeEnum {
        E1000, E1000E, PCNET32, VMXNET, VMXNET2, VMXNET3, UNSUPPORTED
    }

    public enum VlanModeEnum {
        ACCESS, TRUNKED
    }

    private AdapterTypeEnum adapterType;
    private String ipAddress;
    private String macAddress;
    private String model;
    private String networkUuid;
    private String portId;
    private String requestedIpAddress;
    private Boolean requestIp;
    private Boolean isConnected;
    private List<String> ipAddresses;
    private String nicUuid;
    private VlanModeEnum vlanMode;

    public AdapterTypeEnum getAdapterType() { return adapterType; }
    public GetDtoAcropolisVMNicSpecDTO adapterType(AdapterTypeEnum adapterType) { this.adapterType = adapterType; return this; }
    public String getIpAddress() { return ipAddress; }
    public GetDtoAcropolisVMNicSpecDTO ipAddress(String ipAddress) { this.ipAddress = ipAddress; return this; }
    public String getMacAddress() { return macAddress; }
    public GetDtoAcropolisVMNicSpecDTO macAddress(String macAddress) { this.macAddress = macAddress; return this; }
    public String getModel() { return model; }
    public GetDtoAcropolisVMNicSpecDTO model(String model) { this.model = model; return this; }
    public String getNetworkUuid() { return networkUuid; }
    public GetDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) { this.networkUuid = networkUuid; return this; }
    public String getPortId() { return portId; }
    public String getRequestedIpAddress() { return requestedIpAddress; }
    public GetDtoAcropolisVMNicSpecDTO requestedIpAddress(String requestedIpAddress) { this.requestedIpAddress = requestedIpAddress; return this; }
    public Boolean isRequestIp() { return requestIp; }
    public GetDtoAcropolisVMNicSpecDTO requestIp(Boolean requestIp) { this.requestIp = requestIp; return this; }
    public Boolean isIsConnected() { return isConnected; }
    public GetDtoAcropolisVMNicSpecDTO isConnected(Boolean isConnected) { this.isConnected = isConnected; return this; }
    public List<String> getIpAddresses() { return ipAddresses; }
    public GetDtoAcropolisVMNicSpecDTO ipAddresses(List<String> ipAddresses) { this.ipAddresses = ipAddresses; return this; }
    public String getNicUuid() { return nicUuid; }
    public GetDtoAcropolisVMNicSpecDTO nicUuid(String nicUuid) { this.nicUuid = nicUuid; return this; }
    public VlanModeEnum getVlanMode() { return vlanMode; }
    public GetDtoAcropolisVMNicSpecDTO vlanMode(VlanModeEnum vlanMode) { this.vlanMode = vlanMode; return this; }
}
