// Stand-in for the VME client library's model of a provision type and its network interface types: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ProvisionTypeDto {

    private Long id;
    private String code;
    private List<RefDto> networkTypes;

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public List<RefDto> getNetworkTypes() {
        return networkTypes;
    }
}
