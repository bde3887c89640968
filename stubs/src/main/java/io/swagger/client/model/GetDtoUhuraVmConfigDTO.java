// Stand-in for the Nutanix REST client's model GetDtoUhuraVmConfigDTO: a VM as the cluster reports it.
package io.swagger.client.model;

import java.util.List;
import java.util.Map;

/**
 * Unlike the swagger-generated client model, which overrides equals, hashCode and toString field
 * by field, this stub keeps Object's versions. Two instances with the same values are therefore
 * unequal here, and toString shows only the class name and hash.
 */
public class GetDtoUhuraVmConfigDTO implements Cloneable {

    public enum PowerStateEnum {
        ON, OFF, PAUSED, PAUSING, RESUMING, MIGRATING, RESETTING, SUSPENDED, SUSPENDING, POWERING_ON, POWERING_OFF,
        SHUTTING_DOWN, UNKNOWN
    }

    public enum ToolsRunningStatusEnum {
        GUEST_TOOLS_EXECUTING_SCRIPTS, GUEST_TOOLS_NOT_RUNNING, GUEST_TOOLS_RUNNING, UNKNOWN
    }

    private Boolean allowLiveMigrate;
    private GetDtoAcropolisBootConfigDTO boot;
    private Boolean clearAffinity;
    private String cbrNotCapableReason;
    private String description;
    private Boolean gpusAssigned;
    private String guestDriverVersion;
    private Long haPriority;
    private String hostUuid;
    private Long memoryMb;
    private Long memoryReservationMb;
    private String name;
    private Long numCoresPerVcpu;
    private Long numVcpus;
    private PowerStateEnum powerState;
    private List<GetDtoUhuraSerialPortConfigDTO> serialPorts;
    private String timezone;
    private Boolean toolsInstallerMounted;
    private ToolsRunningStatusEnum toolsRunningStatus;
    private String uuid;
    private Long vcpuReservationHz;
    private GetDtoAcropolisVMCustomizationConfigDTO vmCustomizationConfig;
    private List<GetDtoUhuraVMDiskDTO> vmDisks;
    private List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo;
    private Map<String, Boolean> vmFeatures;
    private List<GetDtoUhuraGPUConfigDTO> vmGpus;
    private Long vmLogicalTimestamp;
    private List<GetDtoAcropolisVMNicSpecDTO> vmNics;
    private AffinityConfigDTO affinity;
    private MachineTypeEnum machineType;

    public Boolean isAllowLiveMigrate() { return allowLiveMigrate; }
    public GetDtoUhuraVmConfigDTO allowLiveMigrate(Boolean allowLiveMigrate) { this.allowLiveMigrate = allowLiveMigrate; return this; }
    public GetDtoAcropolisBootConfigDTO getBoot() { return boot; }
    public GetDtoUhuraVmConfigDTO boot(GetDtoAcropolisBootConfigDTO boot) { this.boot = boot; return this; }
    public Boolean isClearAffinity() { return clearAffinity; }
    public GetDtoUhuraVmConfigDTO clearAffinity(Boolean clearAffinity) { this.clearAffinity = clearAffinity; return this; }
    public String getCbrNotCapableReason() { return cbrNotCapableReason; }
    public String getDescription() { return description; }
    public GetDtoUhuraVmConfigDTO description(String description) { this.description = description; return this; }
    public Boolean isGpusAssigned() { return gpusAssigned; }
    public GetDtoUhuraVmConfigDTO gpusAssigned(Boolean gpusAssigned) { this.gpusAssigned = gpusAssigned; return this; }
    public String getGuestDriverVersion() { return guestDriverVersion; }
    public GetDtoUhuraVmConfigDTO guestDriverVersion(String guestDriverVersion) { this.guestDriverVersion = guestDriverVersion; return this; }
    public Long getHaPriority() { return haPriority; }
    public GetDtoUhuraVmConfigDTO haPriority(Long haPriority) { this.haPriority = haPriority; return this; }
    public String getHostUuid() { return hostUuid; }
    public GetDtoUhuraVmConfigDTO hostUuid(String hostUuid) { this.hostUuid = hostUuid; return this; }
    public Long getMemoryMb() { return memoryMb; }
    public GetDtoUhuraVmConfigDTO memoryMb(Long memoryMb) { this.memoryMb = memoryMb; return this; }
    public Long getMemoryReservationMb() { return memoryReservationMb; }
    public GetDtoUhuraVmConfigDTO memoryReservationMb(Long memoryReservationMb) { this.memoryReservationMb = memoryReservationMb; return this; }
    public String getName() { return name; }
    public GetDtoUhuraVmConfigDTO name(String name) { this.name = name; return this; }
    public Long getNumCoresPerVcpu() { return numCoresPerVcpu; }
    public GetDtoUhuraVmConfigDTO numCoresPerVcpu(Long numCoresPerVcpu) { this.numCoresPerVcpu = numCoresPerVcpu; return this; }
    public Long getNumVcpus() { return numVcpus; }
    public GetDtoUhuraVmConfigDTO numVcpus(Long numVcpus) { this.numVcpus = numVcpus; return this; }
    public PowerStateEnum getPowerState() { return powerState; }
    public GetDtoUhuraVmConfigDTO powerState(PowerStateEnum powerState) { this.powerState = powerState; return this; }
    public List<GetDtoUhuraSerialPortConfigDTO> getSerialPorts() { return serialPorts; }
    public GetDtoUhuraVmConfigDTO serialPorts(List<GetDtoUhuraSerialPortConfigDTO> serialPorts) { this.serialPorts = serialPorts; return this; }
    public String getTimezone() { return timezone; }
    public GetDtoUhuraVmConfigDTO timezone(String timezone) { this.timezone = timezone; return this; }
    public Boolean isToolsInstallerMounted() { return toolsInstallerMounted; }
    public GetDtoUhuraVmConfigDTO toolsInstallerMounted(Boolean toolsInstallerMounted) { this.toolsInstallerMounted = toolsInstallerMounted; return this; }
    public ToolsRunningStatusEnum getToolsRunningStatus() { return toolsRunningStatus; }
    public GetDtoUhuraVmConfigDTO toolsRunningStatus(ToolsRunningStatusEnum toolsRunningStatus) { this.toolsRunningStatus = toolsRunningStatus; return this; }
    public String getUuid() { return uuid; }
    public GetDtoUhuraVmConfigDTO uuid(String uuid) { this.uuid = uuid; return this; }
    public Long getVcpuReservationHz() { return vcpuReservationHz; }
    public GetDtoUhuraVmConfigDTO vcpuReservationHz(Long vcpuReservationHz) { this.vcpuReservationHz = vcpuReservationHz; return this; }
    public GetDtoAcropolisVMCustomizationConfigDTO getVmCustomizationConfig() { return vmCustomizationConfig; }
    public GetDtoUhuraVmConfigDTO vmCustomizationConfig(GetDtoAcropolisVMCustomizationConfigDTO vmCustomizationConfig) { this.vmCustomizationConfig = vmCustomizationConfig; return this; }
    public List<GetDtoUhuraVMDiskDTO> getVmDisks() { return vmDisks; }
    public GetDtoUhuraVmConfigDTO vmDisks(List<GetDtoUhuraVMDiskDTO> vmDisks) { this.vmDisks = vmDisks; return this; }
    public List<GetDtoUhuraVmDiskInfoDTO> getVmDiskInfo() { return vmDiskInfo; }
    public GetDtoUhuraVmConfigDTO vmDiskInfo(List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo) { this.vmDiskInfo = vmDiskInfo; return this; }
    public Map<String, Boolean> getVmFeatures() { return vmFeatures; }
    public GetDtoUhuraVmConfigDTO vmFeatures(Map<String, Boolean> vmFeatures) { this.vmFeatures = vmFeatures; return this; }
    public List<GetDtoUhuraGPUConfigDTO> getVmGpus() { return vmGpus; }
    public GetDtoUhuraVmConfigDTO vmGpus(List<GetDtoUhuraGPUConfigDTO> vmGpus) { this.vmGpus = vmGpus; return this; }
    public Long getVmLogicalTimestamp() { return vmLogicalTimestamp; }
    public GetDtoUhuraVmConfigDTO vmLogicalTimestamp(Long vmLogicalTimestamp) { this.vmLogicalTimestamp = vmLogicalTimestamp; return this; }
    public List<GetDtoAcropolisVMNicSpecDTO> getVmNics() { return vmNics; }
    public GetDtoUhuraVmConfigDTO vmNics(List<GetDtoAcropolisVMNicSpecDTO> vmNics) { this.vmNics = vmNics; return this; }
    public AffinityConfigDTO getAffinity() { return affinity; }
    public GetDtoUhuraVmConfigDTO affinity(AffinityConfigDTO affinity) { this.affinity = affinity; return this; }
    public MachineTypeEnum getMachineType() { return machineType; }
    public GetDtoUhuraVmConfigDTO machineType(MachineTypeEnum machineType) { this.machineType = machineType; return this; }

    public enum MachineTypeEnum {
        PC("pc"), PSERIES("pseries"), Q35("q35");

        private final String value;

        MachineTypeEnum(String value) { this.value = value; }

        public String getValue() { return value; }

        public static MachineTypeEnum fromValue(String value) {
            for (MachineTypeEnum type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unexpected machine type '" + value + "'");
        }
    }

    /**
     * A copy holding the same values, as each answer of the cluster is a new object.
     */
    public GetDtoUhuraVmConfigDTO copy() {
        try {
            // Object.clone makes a shallow copy. The copy shares its lists, its feature map and
            // its nested DTOs (boot, customization, affinity) with the original, so changing one
            // of those through either object changes both.
            return (GetDtoUhuraVmConfigDTO) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
