// Stand-in for the Nutanix REST client's model GetDtoAcropolisFileToInjectDTO: a file injected into the guest.
package io.swagger.client.model;

public class GetDtoAcropolisFileToInjectDTO {

    private String destinationPath;
    private String sourcePath;

    public String getDestinationPath() { return destinationPath; }
    public GetDtoAcropolisFileToInjectDTO destinationPath(String destinationPath) { this.destinationPath = destinationPath; return this; }
    public String getSourcePath() { return sourcePath; }
    public GetDtoAcropolisFileToInjectDTO sourcePath(String sourcePath) { this.sourcePath = sourcePath; return this; }
}
