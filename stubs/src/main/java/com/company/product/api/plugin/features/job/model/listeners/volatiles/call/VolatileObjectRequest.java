// Stand-in for the product's job API: names one volatile object, something a job made on a host and must remove
// again, by its parent's type and id and its own type and id.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import java.util.Objects;

public abstract class VolatileObjectRequest {

    private final Enum<?> parentType;
    private final String parentId;
    private final Enum<?> objectType;
    private final String objectId;

    protected VolatileObjectRequest(Enum<?> parentType, String parentId, Enum<?> objectType, String objectId) {
        this.parentType = parentType;
        this.parentId = parentId;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    /**
     * A creation and a removal of the same object are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VolatileObjectRequest)) {
            return false;
        }
        VolatileObjectRequest that = (VolatileObjectRequest) other;
        return parentType == that.parentType && Objects.equals(parentId, that.parentId)
                && objectType == that.objectType && Objects.equals(objectId, that.objectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentType, parentId, objectType, objectId);
    }

    @Override
    public String toString() {
        return parentType + " " + parentId + " " + objectType + " " + objectId;
    }
}
