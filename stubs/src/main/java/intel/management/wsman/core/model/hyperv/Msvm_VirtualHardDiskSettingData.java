// Stand-in for the Hyper-V WS-Management client library's Msvm_VirtualHardDiskSettingData model (a VHD or VHDX file): plain data.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

import java.math.BigInteger;

public class Msvm_VirtualHardDiskSettingData extends CIM_SettingData {

    private String path;
    private String parentPath;
    private int format;
    private int type;
    private BigInteger maxInternalSize;
    private long logicalSectorSize;
    private long physicalSectorSize;
    private String virtualDiskId;

    @Override
    public Msvm_VirtualHardDiskSettingData setElementName(String elementName) {
        super.setElementName(elementName);
        return this;
    }

    public String getPath() {
        return path;
    }

    public Msvm_VirtualHardDiskSettingData setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * The file a differencing disk is based on; null or empty for any other disk.
     */
    public String getParentPath() {
        return parentPath;
    }

    public Msvm_VirtualHardDiskSettingData setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    /**
     * 2 for VHD, 3 for VHDX.
     */
    public int getFormat() {
        return format;
    }

    public Msvm_VirtualHardDiskSettingData setFormat(int format) {
        this.format = format;
        return this;
    }

    /**
     * 2 fixed, 3 dynamic, 4 differencing.
     */
    public int getType() {
        return type;
    }

    public Msvm_VirtualHardDiskSettingData setType(int type) {
        this.type = type;
        return this;
    }

    public BigInteger getMaxInternalSize() {
        return maxInternalSize;
    }

    public Msvm_VirtualHardDiskSettingData setMaxInternalSize(BigInteger maxInternalSize) {
        this.maxInternalSize = maxInternalSize;
        return this;
    }

    public long getLogicalSectorSize() {
        return logicalSectorSize;
    }

    public Msvm_VirtualHardDiskSettingData setLogicalSectorSize(long logicalSectorSize) {
        this.logicalSectorSize = logicalSectorSize;
        return this;
    }

    public long getPhysicalSectorSize() {
        return physicalSectorSize;
    }

    public Msvm_VirtualHardDiskSettingData setPhysicalSectorSize(long physicalSectorSize) {
        this.physicalSectorSize = physicalSectorSize;
        return this;
    }

    /**
     * The ID the host gives a file when it creates it; a copy of the file keeps it.
     */
    public String getVirtualDiskId() {
        return virtualDiskId;
    }

    public void setVirtualDiskId(String virtualDiskId) {
        this.virtualDiskId = virtualDiskId;
    }
}
