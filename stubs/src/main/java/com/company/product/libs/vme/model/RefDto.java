// Stand-in for the VME client library's model of a reference to another object (id, name, code): filled from the manager's JSON.
package com.company.product.libs.vme.model;

public class RefDto {

    private Long id;
    private String name;
    private String code;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
