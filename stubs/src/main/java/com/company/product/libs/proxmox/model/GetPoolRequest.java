// Stand-in for the Proxmox VE API client library: a request for one resource pool.
package com.company.product.libs.proxmox.model;

public class GetPoolRequest {

    private final String poolId;

    public GetPoolRequest(String poolId) {
        this.poolId = poolId;
    }

    public String getPoolId() {
        return poolId;
    }
}
