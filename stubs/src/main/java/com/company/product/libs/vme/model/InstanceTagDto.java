// Stand-in for the VME client library's model of a tag of an instance: filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class InstanceTagDto {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
