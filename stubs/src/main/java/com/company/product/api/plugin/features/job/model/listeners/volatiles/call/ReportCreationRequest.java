// Stand-in for the product's job API: tells the watchdog that a job is about to make a volatile object.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;

public class ReportCreationRequest extends VolatileObjectRequest {

    private final RoleHint role;

    public ReportCreationRequest(Enum<?> parentType, String parentId, Enum<?> objectType, String objectId, RoleHint role) {
        super(parentType, parentId, objectType, objectId);
        this.role = role;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + role + ")";
    }
}
