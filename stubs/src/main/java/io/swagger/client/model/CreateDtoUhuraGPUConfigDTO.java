// Stand-in for the Nutanix REST client's model CreateDtoUhuraGPUConfigDTO: a GPU to give to a new VM.
package io.swagger.client.model;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class CreateDtoUhuraGPUConfigDTO {

    public enum GpuTypeEnum {
        PASS_THROUGH_COMPUTE, PASS_THROUGH_GRAPHICS, VIRTUAL
    }

    public enum GpuVendorEnum {
        AMD, INTEL, NVIDIA
    }

    private Integer deviceId;
    private GpuTypeEnum gpuType;
    private GpuVendorEnum gpuVendor;

    public Integer getDeviceId() { return deviceId; }
    public CreateDtoUhuraGPUConfigDTO deviceId(Integer deviceId) { this.deviceId = deviceId; return this; }
    public GpuTypeEnum getGpuType() { return gpuType; }
    public CreateDtoUhuraGPUConfigDTO gpuType(GpuTypeEnum gpuType) { this.gpuType = gpuType; return this; }
    public GpuVendorEnum getGpuVendor() { return gpuVendor; }
    public CreateDtoUhuraGPUConfigDTO gpuVendor(GpuVendorEnum gpuVendor) { this.gpuVendor = gpuVendor; return this; }
}
