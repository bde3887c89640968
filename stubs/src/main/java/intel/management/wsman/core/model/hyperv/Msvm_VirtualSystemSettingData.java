// Stand-in for the Hyper-V WS-Management client library's Msvm_VirtualSystemSettingData: a VM's settings, as read from the in-memory host or as a set of changes to send.
package intel.management.wsman.core.model.hyperv;

/**
 * Holds a VM's name, configuration folder, version, generation, network boot protocol, NUMA flag
 * and boot order, with setters that return the object so calls chain;
 * HypervHost.modifySystemSettings applies only the fields that are not null.
 */
public class Msvm_VirtualSystemSettingData extends AbstractVirtualMachineSettingsData {

    private String elementName;
    private String configurationDataRoot;
    private String version;
    private String virtualSystemSubType;
    private Integer networkBootPreferredProtocol;
    private Boolean virtualNumaEnabled;
    private String[] bootSourceOrder;

    public Msvm_VirtualSystemSettingData setInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }

    public String getElementName() {
        return elementName;
    }

    public Msvm_VirtualSystemSettingData setElementName(String elementName) {
        this.elementName = elementName;
        return this;
    }

    public String getConfigurationDataRoot() {
        return configurationDataRoot;
    }

    public Msvm_VirtualSystemSettingData setConfigurationDataRoot(String configurationDataRoot) {
        this.configurationDataRoot = configurationDataRoot;
        return this;
    }

    /**
     * The configuration version, e.g. "9.0".
     */
    public String getVersion() {
        return version;
    }

    public Msvm_VirtualSystemSettingData setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * "Microsoft:Hyper-V:SubType:1" or "Microsoft:Hyper-V:SubType:2" for the generation.
     */
    public String getVirtualSystemSubType() {
        return virtualSystemSubType;
    }

    public Msvm_VirtualSystemSettingData setVirtualSystemSubType(String virtualSystemSubType) {
        this.virtualSystemSubType = virtualSystemSubType;
        return this;
    }

    public Integer getNetworkBootPreferredProtocol() {
        return networkBootPreferredProtocol;
    }

    public Msvm_VirtualSystemSettingData setNetworkBootPreferredProtocol(Integer networkBootPreferredProtocol) {
        this.networkBootPreferredProtocol = networkBootPreferredProtocol;
        return this;
    }

    public Boolean getVirtualNumaEnabled() {
        return virtualNumaEnabled;
    }

    public Msvm_VirtualSystemSettingData setVirtualNumaEnabled(Boolean virtualNumaEnabled) {
        this.virtualNumaEnabled = virtualNumaEnabled;
        return this;
    }

    /**
     * References to the boot entries, first to last.
     */
    public String[] getBootSourceOrder() {
        return bootSourceOrder;
    }

    public Msvm_VirtualSystemSettingData setBootSourceOrder(String[] bootSourceOrder) {
        this.bootSourceOrder = bootSourceOrder;
        return this;
    }
}
