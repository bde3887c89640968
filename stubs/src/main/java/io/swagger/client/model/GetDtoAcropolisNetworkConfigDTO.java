// Stand-in for the Nutanix REST client's model GetDtoAcropolisNetworkConfigDTO: a network of the cluster.
package io.swagger.client.model;

public class GetDtoAcropolisNetworkConfigDTO {

    private String name;

    public String getName() { return name; }
    public GetDtoAcropolisNetworkConfigDTO name(String name) { this.name = name; return this; }
}
