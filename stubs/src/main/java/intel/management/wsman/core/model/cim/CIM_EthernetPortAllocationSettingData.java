// Stand-in for the Hyper-V WS-Management client library's CIM_EthernetPortAllocationSettingData model: plain data.
package intel.management.wsman.core.model.cim;

public class CIM_EthernetPortAllocationSettingData extends CIM_ResourceAllocationSettingData {

    private boolean staticMacAddress;

    /**
     * Whether a network adapter keeps its Address; otherwise the host gives it one.
     */
    public boolean getStaticMacAddress() {
        return staticMacAddress;
    }

    public void setStaticMacAddress(boolean staticMacAddress) {
        this.staticMacAddress = staticMacAddress;
    }
}
