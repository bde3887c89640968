// Stand-in for the VME client library's model of the manager's list of service plans: filled from the manager's JSON.
package com.company.product.libs.vme.model;

import java.util.List;

public class ServicePlansResponse {

    private List<ServicePlanDto> servicePlans;

    public List<ServicePlanDto> getServicePlans() {
        return servicePlans;
    }
}
