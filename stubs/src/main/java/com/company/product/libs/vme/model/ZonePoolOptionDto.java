// Stand-in for the VME client library's model of a resource pool option of a cloud: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class ZonePoolOptionDto {

    private Long id;
    private String name;
    private String value;
    private String providerType;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getProviderType() {
        return providerType;
    }
}
