// Stand-in for the Hyper-V WS-Management client library's CIM_ResourceAllocationSettingData model (a VM device): plain data.
package intel.management.wsman.core.model.cim;

public class CIM_ResourceAllocationSettingData extends CIM_SettingData {

    private Integer resourceType;
    private String resourceSubType;
    private String otherResourceType;
    private String address;
    private String addressOnParent;
    private String parent;
    private String[] hostResource;
    private Long virtualQuantity;

    public Integer getResourceType() {
        return resourceType;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceSubType() {
        return resourceSubType;
    }

    public void setResourceSubType(String resourceSubType) {
        this.resourceSubType = resourceSubType;
    }

    public String getOtherResourceType() {
        return otherResourceType;
    }

    public void setOtherResourceType(String otherResourceType) {
        this.otherResourceType = otherResourceType;
    }

    public String getAddress() {
        return address;
    }

    public CIM_ResourceAllocationSettingData setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddressOnParent() {
        return addressOnParent;
    }

    public CIM_ResourceAllocationSettingData setAddressOnParent(String addressOnParent) {
        this.addressOnParent = addressOnParent;
        return this;
    }

    /**
     * A reference to the parent device, or null for a device of the VM itself.
     */
    public String getParent() {
        return parent;
    }

    public CIM_ResourceAllocationSettingData setParent(String parent) {
        this.parent = parent;
        return this;
    }

    /**
     * The file of a disk, or the reference to a switch or host disk; null when there is none.
     */
    public String[] getHostResource() {
        return hostResource;
    }

    public CIM_ResourceAllocationSettingData setHostResource(String hostResource) {
        this.hostResource = new String[] {hostResource};
        return this;
    }

    public void clearHostResource() {
        this.hostResource = null;
    }

    /**
     * The count of processors, or the memory in MB.
     */
    public Long getVirtualQuantity() {
        return virtualQuantity;
    }

    public void setVirtualQuantity(Long virtualQuantity) {
        this.virtualQuantity = virtualQuantity;
    }
}
