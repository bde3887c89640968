// Stand-in for the product's plugin API: the restore job's wish for one network interface of an EC2 instance.
package com.company.product.api.plugin.plugins.aws.job.common;

import java.util.ArrayList;
import java.util.List;

public class NicInfo {

    private String subnetId;
    private List<String> securityGroupIds = new ArrayList<>();
    private String primaryIp;
    private String availabilityZoneId;

    public String getSubnetId() {
        return subnetId;
    }

    public NicInfo setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public List<String> getSecurityGroupIds() {
        return securityGroupIds;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public NicInfo setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }
}
