// Stand-in for the VME client library's model of the manager's list of a cloud's datastores: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class DataStoresResponse {

    private List<DataStoreDto> datastores;

    public List<DataStoreDto> getDatastores() {
        return datastores;
    }
}
