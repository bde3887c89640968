// Stand-in for the VME client library's model of a network of the manager: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class NetworkDto {

    private Long id;
    private String cidr;

    public Long getId() {
        return id;
    }

    public String getCidr() {
        return cidr;
    }
}
