// Stand-in for the VME client library's model of the manager's list of a cloud's resource pool options: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ZonePoolOptionsResponse {

    private List<ZonePoolOptionDto> data;

    public List<ZonePoolOptionDto> getData() {
        return data;
    }
}
