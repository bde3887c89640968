// Stand-in for the VME client library's model of an instance type and its layouts: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class InstanceTypeDto {

    private String code;
    private List<RefDto> instanceTypeLayouts;

    public String getCode() {
        return code;
    }

    public List<RefDto> getInstanceTypeLayouts() {
        return instanceTypeLayouts;
    }
}
