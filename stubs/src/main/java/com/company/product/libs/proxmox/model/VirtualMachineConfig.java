// Stand-in for the Proxmox VE API client library: a VM's configuration, mapped from the PVE config keys, with its runtime status, node and identifier.
package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The device lists are not config keys: the service fills them from the indexed keys ("scsi0",
 * "net0", "unused0"...). The uuid is the VM identifier, its id together with its BIOS UUID.
 */
public class VirtualMachineConfig {

    private String agent;
    private String bios;
    private String boot;
    private String bootdisk;
    @SerializedName("ostype")
    private String osType;
    private String scsihw;
    private String cpu;
    private String vga;
    private String cpulimit;
    private String affinity;
    private String machine;
    @SerializedName("spice_enhancements")
    private String spiceEnhancements;
    private String vmstatestorage;
    private String rng0;
    private String audio0;
    private String hotplug;
    private String tags;
    private String ciuser;
    private String cipassword;
    private String searchdomain;
    private String nameserver;
    private String sshkeys;
    private String ciupgrade;
    private String startup;
    private String startdate;
    private String smbios1;
    private String freeze;
    private String onboot;
    private String tablet;
    private String acpi;
    private String kvm;
    private String localtime;
    private String numa;
    @SerializedName("intel-tdx")
    private String intelTdx;
    @SerializedName("amd-sev")
    private String amdSev;
    private String protection;
    private String lock;
    private String status;
    private String name;
    private String node;
    private String uuid;
    private String memory;
    private int cores;
    private int sockets;
    private int vcpus;
    private int cpuunits;
    private Integer balloon;
    private Integer shares;
    private Integer template;
    @SerializedName("vmid")
    private Long vmId;
    private transient List<VirtualDisk> disks = new ArrayList<>();
    private transient List<VirtualDisk> unusedDisks = new ArrayList<>();
    private transient List<VirtualNic> networks = new ArrayList<>();
    private transient List<CloudInitIpconfig> cloudInitIpconfigs = new ArrayList<>();
    private transient List<SerialPort> serialPorts = new ArrayList<>();
    private transient List<USBDevice> usbDevices = new ArrayList<>();
    private transient List<HostPCI> hostPCIs = new ArrayList<>();
    private transient VmCpuInfo vmCpuInfo;

    public String getAgent() {
        return agent;
    }

    /**
     * True unless "agent" turns the QEMU guest agent on ("1" or "enabled=1,...").
     */
    public boolean isAgentDisabled() {
        JsonElement enabled = agent == null ? null : ProxmoxApiUtils.properties(agent, "enabled").get("enabled");
        return enabled == null || !"1".equals(enabled.getAsString());
    }

    public String getBios() {
        return bios;
    }

    public String getBoot() {
        return boot;
    }

    public String getBootdisk() {
        return bootdisk;
    }

    public String getOsType() {
        return osType;
    }

    public String getScsihw() {
        return scsihw;
    }

    public String getCpu() {
        return cpu;
    }

    public String getVga() {
        return vga;
    }

    public String getCpulimit() {
        return cpulimit;
    }

    public String getAffinity() {
        return affinity;
    }

    public String getMachine() {
        return machine;
    }

    public String getSpiceEnhancements() {
        return spiceEnhancements;
    }

    public String getVmstatestorage() {
        return vmstatestorage;
    }

    public String getRng0() {
        return rng0;
    }

    public String getAudio0() {
        return audio0;
    }

    public String getHotplug() {
        return hotplug;
    }

    public String getTags() {
        return tags;
    }

    public String getCiuser() {
        return ciuser;
    }

    public String getCipassword() {
        return cipassword;
    }

    public String getSearchdomain() {
        return searchdomain;
    }

    public String getNameserver() {
        return nameserver;
    }

    public String getSshkeys() {
        return sshkeys;
    }

    public String getCiupgrade() {
        return ciupgrade;
    }

    public String getStartup() {
        return startup;
    }

    public String getStartdate() {
        return startdate;
    }

    public String getSmbios1() {
        return smbios1;
    }

    public String getFreeze() {
        return freeze;
    }

    public void setFreeze(String freeze) {
        this.freeze = freeze;
    }

    public String getOnboot() {
        return onboot;
    }

    public String getTablet() {
        return tablet;
    }

    public String getAcpi() {
        return acpi;
    }

    public String getKvm() {
        return kvm;
    }

    public String getLocaltime() {
        return localtime;
    }

    public String getNuma() {
        return numa;
    }

    public String getIntelTdx() {
        return intelTdx;
    }

    public String getAmdSev() {
        return amdSev;
    }

    public String getProtection() {
        return protection;
    }

    public String getLock() {
        return lock;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getNode() {
        return node;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMemory() {
        return memory;
    }

    public int getCores() {
        return cores;
    }

    public int getSockets() {
        return sockets;
    }

    public int getVcpus() {
        return vcpus;
    }

    public int getCpuunits() {
        return cpuunits;
    }

    public Integer getBalloon() {
        return balloon;
    }

    public Integer getShares() {
        return shares;
    }

    public Integer getTemplate() {
        return template;
    }

    public Long getVmId() {
        return vmId;
    }

    public List<VirtualDisk> getDisks() {
        return disks;
    }

    public void setDisks(List<VirtualDisk> disks) {
        this.disks = disks;
    }

    public List<VirtualDisk> getUnusedDisks() {
        return unusedDisks;
    }

    public void setUnusedDisks(List<VirtualDisk> unusedDisks) {
        this.unusedDisks = unusedDisks;
    }

    public List<VirtualNic> getNetworks() {
        return networks;
    }

    public void setNetworks(List<VirtualNic> networks) {
        this.networks = networks;
    }

    public List<CloudInitIpconfig> getCloudInitIpconfigs() {
        return cloudInitIpconfigs;
    }

    public void setCloudInitIpconfigs(List<CloudInitIpconfig> cloudInitIpconfigs) {
        this.cloudInitIpconfigs = cloudInitIpconfigs;
    }

    public List<SerialPort> getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(List<SerialPort> serialPorts) {
        this.serialPorts = serialPorts;
    }

    public List<USBDevice> getUsbDevices() {
        return usbDevices;
    }

    public void setUsbDevices(List<USBDevice> usbDevices) {
        this.usbDevices = usbDevices;
    }

    public List<HostPCI> getHostPCIs() {
        return hostPCIs;
    }

    public void setHostPCIs(List<HostPCI> hostPCIs) {
        this.hostPCIs = hostPCIs;
    }

    public VmCpuInfo getVmCpuInfo() {
        return vmCpuInfo;
    }

    public void setVmCpuInfo(VmCpuInfo vmCpuInfo) {
        this.vmCpuInfo = vmCpuInfo;
    }
}
