// Stand-in for the Nutanix REST client's model CreateDtoUhuraVmConfigDTO: a VM to create.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub does not override equals, hashCode or
 * toString. Requests built with the same values compare by identity, not by their fields.
 */
public class CreateDtoUhuraVmConfigDTO {

    private String name;
    private String description;
    private Long memoryMb;
    private Long memoryReservationMb;
    private Long numCoresPerVcpu;
    private Long numVcpus;
    private String guestDriverVersion;
    private Long vcpuReservationHz;
    private Boolean clearAffinity;
    private Long haPriority;
    private String timezone;
    private List<CreateDtoUhuraGPUConfigDTO> vmGpus;
    private List<CreateDtoAcropolisVMNicSpecDTO> vmNics;
    private List<CreateDtoUhuraVMDiskDTO> vmDisks;
    private CreateDtoAcropolisBootConfigDTO boot;
    private CreateDtoAcropolisVMCustomizationConfigDTO vmCustomizationConfig;
    private String machineType;

    public String getName() { return name; }
    public CreateDtoUhuraVmConfigDTO name(String name) { this.name = name; return this; }
    public String getDescription() { return description; }
    public CreateDtoUhuraVmConfigDTO description(String description) { this.description = description; return this; }
    public Long getMemoryMb() { return memoryMb; }
    public CreateDtoUhuraVmConfigDTO memoryMb(Long memoryMb) { this.memoryMb = memoryMb; return this; }
    public Long getMemoryReservationMb() { return memoryReservationMb; }
    public CreateDtoUhuraVmConfigDTO memoryReservationMb(Long memoryReservationMb) { this.memoryReservationMb = memoryReservationMb; return this; }
    public Long getNumCoresPerVcpu() { return numCoresPerVcpu; }
    public CreateDtoUhuraVmConfigDTO numCoresPerVcpu(Long numCoresPerVcpu) { this.numCoresPerVcpu = numCoresPerVcpu; return this; }
    public Long getNumVcpus() { return numVcpus; }
    public CreateDtoUhuraVmConfigDTO numVcpus(Long numVcpus) { this.numVcpus = numVcpus; return this; }
    public String getGuestDriverVersion() { return guestDriverVersion; }
    public CreateDtoUhuraVmConfigDTO guestDriverVersion(String guestDriverVersion) { this.guestDriverVersion = guestDriverVersion; return this; }
    public Long getVcpuReservationHz() { return vcpuReservationHz; }
    public CreateDtoUhuraVmConfigDTO vcpuReservationHz(Long vcpuReservationHz) { this.vcpuReservationHz = vcpuReservationHz; return this; }
    public Boolean isClearAffinity() { return clearAffinity; }
    public CreateDtoUhuraVmConfigDTO clearAffinity(Boolean clearAffinity) { this.clearAffinity = clearAffinity; return this; }
    public Long getHaPriority() { return haPriority; }
    public CreateDtoUhuraVmConfigDTO haPriority(Long haPriority) { this.haPriority = haPriority; return this; }
    public String getTimezone() { return timezone; }
    public CreateDtoUhuraVmConfigDTO timezone(String timezone) { this.timezone = timezone; return this; }
    public List<CreateDtoUhuraGPUConfigDTO> getVmGpus() { return vmGpus; }
    public void setVmGpus(List<CreateDtoUhuraGPUConfigDTO> vmGpus) { this.vmGpus = vmGpus; }
    public List<CreateDtoAcropolisVMNicSpecDTO> getVmNics() { return vmNics; }
    public void setVmNics(List<CreateDtoAcropolisVMNicSpecDTO> vmNics) { this.vmNics = vmNics; }
    public List<CreateDtoUhuraVMDiskDTO> getVmDisks() { return vmDisks; }
    public void setVmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) { this.vmDisks = vmDisks; }
    public CreateDtoAcropolisBootConfigDTO getBoot() { return boot; }
    public void setBoot(CreateDtoAcropolisBootConfigDTO boot) { this.boot = boot; }
    public CreateDtoAcropolisVMCustomizationConfigDTO getVmCustomizationConfig() { return vmCustomizationConfig; }
    public void setVmCustomizationConfig(CreateDtoAcropolisVMCustomizationConfigDTO vmCustomizationConfig) { this.vmCustomizationConfig = vmCustomizationConfig; }
    public String getMachineType() { return machineType; }
    public void setMachineType(String machineType) { this.machineType = machineType; }
}
