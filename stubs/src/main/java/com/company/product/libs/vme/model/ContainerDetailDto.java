// Stand-in for the VME client library's model of one container of an instance, with the server behind it: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class ContainerDetailDto {

    private ServerDto server;

    public ServerDto getServer() {
        return server;
    }
}
