// Stand-in for the Nutanix REST client's model CreateDtoAcropolisBootConfigDTO: the boot settings of a new VM.
package io.swagger.client.model;

public class CreateDtoAcropolisBootConfigDTO {

    private Boolean uefiBoot;

    public Boolean isUefiBoot() { return uefiBoot; }
    public CreateDtoAcropolisBootConfigDTO uefiBoot(Boolean uefiBoot) { this.uefiBoot = uefiBoot; return this; }
}
