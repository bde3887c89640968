// Stand-in for the VME client library's model of the manager's list of provision types: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ProvisionTypesResponse {

    private List<ProvisionTypeDto> provisionTypes;

    public List<ProvisionTypeDto> getProvisionTypes() {
        return provisionTypes;
    }
}
