// Stand-in for the VME client library's model of an exposed port of an instance: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class PortDto {

    private String name;
    private Integer port;
    private String lb;

    public String getName() {
        return name;
    }

    public Integer getPort() {
        return port;
    }

    public String getLb() {
        return lb;
    }
}
