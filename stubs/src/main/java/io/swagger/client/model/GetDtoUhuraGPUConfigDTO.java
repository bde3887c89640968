// Stand-in for the Nutanix REST client's model GetDtoUhuraGPUConfigDTO: a GPU given to a VM.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString, so two GPUs with the same fields are unequal.
 */
public class GetDtoUhuraGPUConfigDTO {

    public enum GpuModeEnum {
        USED_FOR_PASSTHROUGH, USED_FOR_VIRTUAL, UNUSED
    }

    public enum GpuTypeEnum {
        PASS_THROUGH_COMPUTE, PASS_THROUGH_GRAPHICS, VIRTUAL
    }

    public enum GpuVendorEnum {
        AMD, INTEL, NVIDIA
    }

    private Boolean assignable;
    private Integer deviceId;
    private String deviceName;
    private Integer fraction;
    private Long frameBufferSizeBytes;
    private GpuModeEnum gpuMode;
    private String gpuProfile;
    private GpuTypeEnum gpuType;
    private GpuVendorEnum gpuVendor;
    private String guestDriverVersion;
    private Boolean inUse;
    private List<String> licenses;
    private String maxResolution;
    private Integer numaNode;
    private Integer numVirtualDisplayHeads;
    private String sbdf;
    private List<String> vmUuids;
    private Integer maxInstancesPerVm;

    public Boolean isAssignable() { return assignable; }
    public Integer getDeviceId() { return deviceId; }
    public GetDtoUhuraGPUConfigDTO deviceId(Integer deviceId) { this.deviceId = deviceId; return this; }
    public String getDeviceName() { return deviceName; }
    public GetDtoUhuraGPUConfigDTO deviceName(String deviceName) { this.deviceName = deviceName; return this; }
    public Integer getFraction() { return fraction; }
    public Long getFrameBufferSizeBytes() { return frameBufferSizeBytes; }
    public GpuModeEnum getGpuMode() { return gpuMode; }
    public GetDtoUhuraGPUConfigDTO gpuMode(GpuModeEnum gpuMode) { this.gpuMode = gpuMode; return this; }
    public String getGpuProfile() { return gpuProfile; }
    public GpuTypeEnum getGpuType() { return gpuType; }
    public GetDtoUhuraGPUConfigDTO gpuType(GpuTypeEnum gpuType) { this.gpuType = gpuType; return this; }
    public GpuVendorEnum getGpuVendor() { return gpuVendor; }
    public GetDtoUhuraGPUConfigDTO gpuVendor(GpuVendorEnum gpuVendor) { this.gpuVendor = gpuVendor; return this; }
    public String getGuestDriverVersion() { return guestDriverVersion; }
    public Boolean isInUse() { return inUse; }
    public GetDtoUhuraGPUConfigDTO inUse(Boolean inUse) { this.inUse = inUse; return this; }
    public List<String> getLicenses() { return licenses; }
    public GetDtoUhuraGPUConfigDTO licenses(List<String> licenses) { this.licenses = licenses; return this; }
    public String getMaxResolution() { return maxResolution; }
    public Integer getNumaNode() { return numaNode; }
    public Integer getNumVirtualDisplayHeads() { return numVirtualDisplayHeads; }
    public String getSbdf() { return sbdf; }
    public List<String> getVmUuids() { return vmUuids; }
    public GetDtoUhuraGPUConfigDTO vmUuids(List<String> vmUuids) { this.vmUuids = vmUuids; return this; }
    public Integer getMaxInstancesPerVm() { return maxInstancesPerVm; }
    public GetDtoUhuraGPUConfigDTO maxInstancesPerVm(Integer maxInstancesPerVm) { this.maxInstancesPerVm = maxInstancesPerVm; return this; }
}
