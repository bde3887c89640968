// Stand-in for the Nutanix REST client's model CreateDtoAcropolisFileToInjectDTO: a file to inject into a new VM's guest.
package io.swagger.client.model;

public class CreateDtoAcropolisFileToInjectDTO {

    private String destinationPath;
    private String sourcePath;

    public String getDestinationPath() { return destinationPath; }
    public CreateDtoAcropolisFileToInjectDTO destinationPath(String destinationPath) { this.destinationPath = destinationPath; return this; }
    public String getSourcePath() { return sourcePath; }
    public CreateDtoAcropolisFileToInjectDTO sourcePath(String sourcePath) { this.sourcePath = sourcePath; return this; }
}
