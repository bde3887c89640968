// Stand-in for the VME client library's model of the manager's list of instance types: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class InstanceTypesResponse {

    private List<InstanceTypeDto> instanceTypes;

    public List<InstanceTypeDto> getInstanceTypes() {
        return instanceTypes;
    }
}
