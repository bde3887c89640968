// Stand-in for the Nutanix REST client's model UpdateDtoUhuraVmConfigDTO: a change to a VM.
package io.swagger.client.model;

/**
 * This stub has only fluent methods; swagger-generated models also have plain setters.
 */
public class UpdateDtoUhuraVmConfigDTO {

    private String uuid;
    private UpdateDtoAcropolisBootConfigDTO boot;
    private String machineType;

    public String getUuid() { return uuid; }
    public UpdateDtoUhuraVmConfigDTO uuid(String uuid) { this.uuid = uuid; return this; }
    public UpdateDtoAcropolisBootConfigDTO getBoot() { return boot; }
    public UpdateDtoUhuraVmConfigDTO boot(UpdateDtoAcropolisBootConfigDTO boot) { this.boot = boot; return this; }
    public String getMachineType() { return machineType; }
    public UpdateDtoUhuraVmConfigDTO machineType(String machineType) { this.machineType = machineType; return this; }
}
