// Stand-in for the Hyper-V WS-Management client library's CIM_SettingData model: plain data.
package intel.management.wsman.core.model.cim;

public class CIM_SettingData implements Cloneable {

    private String instanceID;
    private String elementName;

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getElementName() {
        return elementName;
    }

    public CIM_SettingData setElementName(String elementName) {
        this.elementName = elementName;
        return this;
    }

    /**
     * A copy with the same property values, so a caller's changes reach the host only through a
     * call.
     */
    public CIM_SettingData copy() {
        try {
            return (CIM_SettingData) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
