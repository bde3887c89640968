// Stand-in for the product's job API: tells the watchdog that a job removed a volatile object again.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

public class ReportRemovalRequest extends VolatileObjectRequest {

    public ReportRemovalRequest(Enum<?> parentType, String parentId, Enum<?> objectType, String objectId) {
        super(parentType, parentId, objectType, objectId);
    }
}
