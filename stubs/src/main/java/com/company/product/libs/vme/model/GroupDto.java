// Stand-in for the VME client library's model of a group and the clouds it holds: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class GroupDto {

    private Long id;
    private String name;
    private List<RefDto> zones;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<RefDto> getZones() {
        return zones;
    }
}
