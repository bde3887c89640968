// Stand-in for the VME client library's model of an instance's reference to its host cluster: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class ClusterRefDto {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
