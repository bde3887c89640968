// Stand-in for the Nutanix REST client's model GetDtoAcropolisVMCustomizationConfigDTO: a VM's guest customization.
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the swagger-generated client model, this stub keeps Object's equals, hashCode and
 * toString.
 */
public class GetDtoAcropolisVMCustomizationConfigDTO {

    public enum DatasourceTypeEnum {
        V2
    }

    private DatasourceTypeEnum datasourceType;
    private Boolean freshInstall;
    private String userdata;
    private String userdataPath;
    private List<GetDtoAcropolisFileToInjectDTO> filesToInjectList;

    public DatasourceTypeEnum getDatasourceType() { return datasourceType; }
    public GetDtoAcropolisVMCustomizationConfigDTO datasourceType(DatasourceTypeEnum datasourceType) { this.datasourceType = datasourceType; return this; }
    public Boolean isFreshInstall() { return freshInstall; }
    public GetDtoAcropolisVMCustomizationConfigDTO freshInstall(Boolean freshInstall) { this.freshInstall = freshInstall; return this; }
    public String getUserdata() { return userdata; }
    public GetDtoAcropolisVMCustomizationConfigDTO userdata(String userdata) { this.userdata = userdata; return this; }
    public String getUserdataPath() { return userdataPath; }
    public GetDtoAcropolisVMCustomizationConfigDTO userdataPath(String userdataPath) { this.userdataPath = userdataPath; return this; }
    public List<GetDtoAcropolisFileToInjectDTO> getFilesToInjectList() { return filesToInjectList; }
    public GetDtoAcropolisVMCustomizationConfigDTO filesToInjectList(List<GetDtoAcropolisFileToInjectDTO> filesToInjectList) { this.filesToInjectList = filesToInjectList; return this; }
}
