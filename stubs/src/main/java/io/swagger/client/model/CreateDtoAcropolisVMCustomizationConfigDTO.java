// Stand-in for the Nutanix REST client's model CreateDtoAcropolisVMCustomizationConfigDTO: the guest customization of a new VM.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class CreateDtoAcropolisVMCustomizationConfigDTO {

    public enum DatasourceTypeEnum {
        V2
    }

    private DatasourceTypeEnum datasourceType;
    private Boolean freshInstall;
    private String userdata;
    private String userdataPath;
    private List<CreateDtoAcropolisFileToInjectDTO> filesToInjectList;

    public DatasourceTypeEnum getDatasourceType() { return datasourceType; }
    public CreateDtoAcropolisVMCustomizationConfigDTO datasourceType(DatasourceTypeEnum datasourceType) { this.datasourceType = datasourceType; return this; }
    public Boolean isFreshInstall() { return freshInstall; }
    public CreateDtoAcropolisVMCustomizationConfigDTO freshInstall(Boolean freshInstall) { this.freshInstall = freshInstall; return this; }
    public String getUserdata() { return userdata; }
    public CreateDtoAcropolisVMCustomizationConfigDTO userdata(String userdata) { this.userdata = userdata; return this; }
    public String getUserdataPath() { return userdataPath; }
    public CreateDtoAcropolisVMCustomizationConfigDTO userdataPath(String userdataPath) { this.userdataPath = userdataPath; return this; }
    public List<CreateDtoAcropolisFileToInjectDTO> getFilesToInjectList() { return filesToInjectList; }
    public CreateDtoAcropolisVMCustomizationConfigDTO filesToInjectList(List<CreateDtoAcropolisFileToInjectDTO> filesToInjectList) { this.filesToInjectList = filesToInjectList; return this; }
}
